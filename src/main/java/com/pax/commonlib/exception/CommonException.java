/*
 * Abstract checked exception base that carries an integer code; when built from a code, its
 * message is the parser's text for that code followed by the negated code in hex.
 */
package com.pax.commonlib.exception;

public abstract class CommonException extends Exception {
    
    private static final long serialVersionUID = 1L;
    private int exceptionCode = 0;
    
    public CommonException(String message) {
        super(message);
    }
    
    public CommonException(int exceptionCode) {
        super(searchMessage(exceptionCode));
        this.exceptionCode = exceptionCode;
    }
    
    private static String searchMessage(int code) {
        String exceptionString = ExceptionCodeParser.getInstance().code2String(
                code);
        // A code of -5 gives the suffix "(-0x5)", since the hex shows the negated value.
        exceptionString = exceptionString
                + String.format("(-0x%x)", -code);
        return exceptionString;
    }
    
    @Override
    public void printStackTrace() {
        System.err.println("Exception Code : " + exceptionCode);
        super.printStackTrace();
    }
    
    public int getExceptionCode() {
        return exceptionCode;
    }
}
