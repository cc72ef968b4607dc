package com.huawei.gds.kafka.server.http;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP server of the streaming server. Each connection decodes HTTP, aggregates a request with its
 * body into one FullHttpRequest and hands it to HttpServerHandler.
 */
public class HttpServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServer.class);
    // largest request body accepted, in bytes
    private static final int MAX_CONTENT_LENGTH = 1024 * 1024;

    /**
     * Binds the port on 127.0.0.1 and returns once the server listens; the server then runs
     * on its own threads, which keep the process alive. A failed bind is logged and releases the
     * threads.
     *
     * @param port the port to listen on
     */
    public void startHttpServer(int port) {
        // One boss thread accepts connections. A worker count of 0 lets Netty pick its default of
        // twice the number of cores.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("gds-http-boss"));
        EventLoopGroup workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("gds-http-worker"));
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // The order matters: the codec decodes first, and the aggregator hands the
                        // handler only whole requests. The aggregator rejects bodies over 1 MiB.
                        channel.pipeline()
                            .addLast(new HttpServerCodec())
                            .addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH))
                            .addLast(new HttpServerHandler());
                    }
                });
            Channel serverChannel = bootstrap.bind("127.0.0.1", port).sync().channel();
            // The groups are shut down only when the channel closes; until then their threads keep
            // running.
            serverChannel.closeFuture().addListener(future -> {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            });
            LOGGER.info("http server started on port {}.", port);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            LOGGER.error("start http server on port {} interrupted.", port);
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        } catch (Exception e) {
            LOGGER.error("start http server on port {} failed: {}", port, e.getMessage());
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}
