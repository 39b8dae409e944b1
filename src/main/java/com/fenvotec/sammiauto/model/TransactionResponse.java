package com.fenvotec.sammiauto.model;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * The terminal's JSON answer kept whole: every field it sent, in its order, with its values
 * unchanged, so that Gson writes it back as it came.
 */
public class TransactionResponse extends LinkedHashMap<String, JsonElement> {
}
