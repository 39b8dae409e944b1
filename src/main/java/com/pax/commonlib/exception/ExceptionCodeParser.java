/*
 * Maps integer exception codes to short English texts through one shared instance. The private
 * constructor fills the table once, and code2String falls back to a fixed text for any code that
 * is not in it.
 */
package com.pax.commonlib.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns an exception code into its text.
 */
public class ExceptionCodeParser {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final ExceptionCodeParser instance = new ExceptionCodeParser();

    private final Map<Integer, String> texts = new HashMap<>();

    private ExceptionCodeParser() {
        texts.put(-131073, "comm connect error");
        texts.put(-131074, "comm send error");
        texts.put(-131075, "comm recv error");
        texts.put(-131076, "comm disconnect error");
        texts.put(-131077, "http get error");
        texts.put(-131078, "http post error");
        texts.put(-131079, "comm recv cancelled");
    }

    public static ExceptionCodeParser getInstance() {
        return instance;
    }

    public String code2String(int code) {
        String text = texts.get(code);
        // Any code not in the table gives "unknown error" rather than null.
        return text != null ? text : "unknown error";
    }
}
