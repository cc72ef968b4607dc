/*
 * Checked exception for failed API requests that can carry an HTTP status code and an error code
 * alongside the message and cause.
 */
package com.huawei.dws.pbq.api.exception;

/**
 * <dl>
 * <dt><b>Title:</b></dt>
 * <dd>接口请求异常</dd>
 * </dl>
 */
public class DwsApiException extends Exception
{
    /**
     * Boxed so it stays null when a constructor without codes is used, so getHttpCode and
     * getErrorCode callers must expect null.
     */
    private Integer httpCode;

    private String errorCode;

    public DwsApiException(Exception e)
    {
        super(e);
    }

    public DwsApiException(String msg, Exception e)
    {
        super(msg, e);
    }

    public DwsApiException(String msg)
    {
        super(msg);
    }

    public DwsApiException(Integer httpCode, String errorCode, String msg)
    {
        super(msg);
        this.httpCode = httpCode;
        this.errorCode = errorCode;
    }

    public DwsApiException(Integer httpCode, String errorCode, String msg, Exception e)
    {
        super(msg, e);
        this.httpCode = httpCode;
        this.errorCode = errorCode;
    }

    public Integer getHttpCode()
    {
        return httpCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }
}
