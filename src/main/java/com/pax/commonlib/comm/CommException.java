/*
 * Checked exception for the comm channels; it carries only an integer code, passed to
 * CommonException.
 */
package com.pax.commonlib.comm;

import com.pax.commonlib.exception.CommonException;

public class CommException extends CommonException {

    private static final long serialVersionUID = 1L;

    public CommException(int exceptionCode) {
        super(exceptionCode);
    }
}
