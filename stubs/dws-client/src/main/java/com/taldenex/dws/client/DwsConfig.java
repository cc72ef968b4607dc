/* Stand-in for the DWS table client's class DwsConfig: only the members this project calls. */
package com.taldenex.dws.client;

import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.WriteMode;

import java.util.List;
import java.util.function.Consumer;

/**
 * Connection and write settings of a DwsClient, made by builder().
 */
public class DwsConfig {
    private static final int DEFAULT_BATCH_SIZE = 1000;

    private final String url;
    private final String username;
    private final String password;
    private final int autoFlushBatchSize;
    private final WriteMode writeMode;
    private final ErrorHandler errorHandler;
    private final Consumer<List<Record>> flushSuccessHandler;

    private DwsConfig(Builder builder) {
        this.url = builder.url;
        this.username = builder.username;
        this.password = builder.password;
        this.autoFlushBatchSize = builder.autoFlushBatchSize;
        this.writeMode = builder.writeMode;
        this.errorHandler = builder.errorHandler;
        this.flushSuccessHandler = builder.flushSuccessHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    String getUrl() {
        return url;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    int getAutoFlushBatchSize() {
        return autoFlushBatchSize;
    }

    WriteMode getWriteMode() {
        return writeMode;
    }

    ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    Consumer<List<Record>> getFlushSuccessHandler() {
        return flushSuccessHandler;
    }

    /**
     * Told of every failed write; returning drops the failed records, throwing hands the error
     * back to the call that flushed (commit, sql or close).
     */
    public interface ErrorHandler {
        Void handle(DwsClientException exception, DwsClient client) throws DwsClientException;
    }

    /**
     * Builder of DwsConfig; only the URL is required.
     */
    public static final class Builder {
        private String url;
        private String username;
        private String password;
        private int autoFlushBatchSize = DEFAULT_BATCH_SIZE;
        private WriteMode writeMode = WriteMode.AUTO;
        private ErrorHandler errorHandler;
        private Consumer<List<Record>> flushSuccessHandler;

        private Builder() {
        }

        /**
         * JDBC URL of the database, e.g. jdbc:postgresql://127.0.0.1:5432/db.
         */
        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * Committed records are written once this many are buffered; below 1 each record is written
         * at once.
         */
        public Builder withAutoFlushBatchSize(int autoFlushBatchSize) {
            this.autoFlushBatchSize = Math.max(1, autoFlushBatchSize);
            return this;
        }

        public Builder withWriteMode(WriteMode writeMode) {
            this.writeMode = writeMode == null ? WriteMode.AUTO : writeMode;
            return this;
        }

        public Builder onError(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        /**
         * Called with the records of each flush that the database took.
         */
        public Builder onFlushSuccess(Consumer<List<Record>> flushSuccessHandler) {
            this.flushSuccessHandler = flushSuccessHandler;
            return this;
        }

        public DwsConfig build() {
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("url is required");
            }
            return new DwsConfig(this);
        }
    }
}
