/*
 * Netty inbound handler that turns each HTTP request into an HttpCommonResponse and writes it
 * back. channelRead0 sends GET straight to doService and POST through a JSON content-type check
 * first. doService looks up the service that ServiceHolder registered for the request URI, and
 * writeResponse encodes the result. Responses are only written to the channel; the flush happens
 * in channelReadComplete, and exceptionCaught closes the connection on any pipeline error.
 */
package com.huawei.gds.kafka.server.http;

import com.huawei.gds.kafka.server.http.service.BaseService;
import com.huawei.gds.kafka.server.http.service.ServiceHolder;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AsciiString;
import io.netty.util.internal.StringUtil;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerHandler extends SimpleChannelInboundHandler<HttpObject> {
    private static final Logger LOG = LoggerFactory.getLogger(HttpServerHandler.class);
    private static final String FAVICON_ICO = "/favicon.ico";
    private static final AsciiString CONTENT_TYPE = AsciiString.cached("Content-Type");
    private static final AsciiString CONTENT_LENGTH = AsciiString.cached("Content-Length");
    private static final AsciiString CONNECTION = AsciiString.cached("Connection");
    private static final AsciiString KEEP_ALIVE = AsciiString.cached("keep-alive");

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, HttpObject msg) {
        // Only the request head is handled; other HttpObject parts such as body chunks are
        // ignored.
        if (msg instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) msg;
            String uri = request.uri();
            LOG.info("http uri: " + uri);
            // Favicon requests are dropped without any reply being written.
            if (uri.equals(FAVICON_ICO)) {
                return;
            }
            HttpMethod method = request.method();
            LOG.info("method is {}", method.name());
            HttpCommonResponse response;
            try {
                if (method.equals(HttpMethod.GET)) {
                    response = doGet(request);
                } else if (method.equals(HttpMethod.POST)) {
                    response = doPost(request);
                } else {
                    // Methods other than GET and POST get 405 with an empty body.
                    response = new HttpCommonResponse();
                    response.setResponseStatus(HttpResponseStatus.METHOD_NOT_ALLOWED);
                }
            } catch (HttpException e) {
                // Service failures become 417 with retCode -1 and the message; because
                // writeResponse sends a body only for OK, these values appear only in the log line
                // below.
                LOG.error("caught exception: {}", e.getMessage());
                response = new HttpCommonResponse();
                response.setResponseStatus(HttpResponseStatus.EXPECTATION_FAILED);
                response.setErrorMsg(e.getMessage());
                response.setRetCode(-1);
            }
            LOG.info("response: {}", response.toJsonString());
            writeResponse(response, request, channelHandlerContext);
        }
    }

    private void writeResponse(HttpCommonResponse res, HttpRequest request, ChannelHandlerContext channelHandlerContext) {
        // The body is the JSON of res only when its status is OK; every other status is sent with
        // an empty body, and because Content-Length is read from the wrapped buffer it is 0 then.
        FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1,
            res.getResponseStatus(),
            Unpooled.wrappedBuffer(res.getResponseStatus() == HttpResponseStatus.OK
                ? res.getBytes() : "".getBytes(StandardCharsets.UTF_8)));
        response.headers().set(CONTENT_TYPE, "text/plain; charset=UTF-8");
        response.headers().setInt(CONTENT_LENGTH, response.content().readableBytes());
        // Without keep-alive the CLOSE listener shuts the channel once the write completes; with
        // it the Connection header is set and the channel stays open. In both cases the write
        // waits until channelReadComplete flushes.
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        if (!keepAlive) {
            channelHandlerContext.write(response).addListener(ChannelFutureListener.CLOSE);
        } else {
            response.headers().set(CONNECTION, KEEP_ALIVE);
            channelHandlerContext.write(response);
        }
    }

    private HttpCommonResponse doGet(HttpRequest request) throws HttpException {
        return doService(request);
    }

    private HttpCommonResponse doPost(HttpRequest request) throws HttpException {
        HttpCommonResponse response = new HttpCommonResponse();
        String typeStr = request.headers().get("Content-Type");
        if (StringUtil.isNullOrEmpty(typeStr)) {
            LOG.error("request contentType is empty");
            response.setResponseStatus(HttpResponseStatus.UNSUPPORTED_MEDIA_TYPE);
            return response;
        }
        // Only the media type before the first semicolon is compared, exactly and with case:
        // "application/json; charset=UTF-8" passes, while "Application/JSON" gets 415 and no
        // service is called.
        String[] list = typeStr.split(";");
        String contentType = list[0];
        if (!contentType.equals("application/json")) {
            LOG.error("content type {} not support", contentType);
            response.setResponseStatus(HttpResponseStatus.UNSUPPORTED_MEDIA_TYPE);
            return response;
        }
        return doService(request);
    }

    private HttpCommonResponse doService(HttpRequest request) throws HttpException {
        try {
            HttpCommonResponse response = new HttpCommonResponse();
            // An unregistered URI yields 404; any exception from the lookup or the service is
            // rethrown as an HttpException carrying only its message, which channelRead0 turns
            // into 417.
            BaseService service = ServiceHolder.findServiceByUri(request.uri());
            if (service != null) {
                service.service(request, response);
                return response;
            } else {
                LOG.error("service not found for request: {}", request.uri());
                response.setResponseStatus(HttpResponseStatus.NOT_FOUND);
                return response;
            }
        } catch (Exception e) {
            // Only the exception class is logged here; its message travels in the HttpException.
            LOG.error("exception: {}", e.getClass().getName());
            throw new HttpException(e.getMessage());
        }
    }

    /**
     * Closes the connection on any unhandled pipeline error; no error response is sent.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOG.error("exception caught: {}", cause.getMessage());
        ctx.close();
    }

    /**
     * Flushes the responses queued by writeResponse once the current read batch ends.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }
}
