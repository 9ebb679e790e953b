/*
 * Checked exception that carries an ErrorResult. Every constructor ends in the (ErrorResult,
 * Exception) one, which uses the result's message as the exception message and keeps the result
 * for getResult.
 */
package com.telderel.helper.error;

public class ResultException extends Exception {
    ErrorResult result;

    public ResultException(ErrorResult result){
        this(result,null);
    }

    public ResultException(int errorCode, String message){
        this(new ErrorResult(errorCode,message));
    }

    public ResultException(ErrorResult result, Exception e){
        // The result's message is read here, so a null result fails before the field is set.
        super(result.getMessage(), e);
        this.result = result;
    }

    public ResultException(int errorCode, String message, Exception e){
        this(new ErrorResult(errorCode,message), e);
    }

    public ErrorResult getResult() {
        return result;
    }
}
