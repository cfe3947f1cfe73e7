package com.zoho.dbanalyzer.model.input;

/**
 * Gson-mapped type of the data section's rules key; nothing reads it.
 */
public class Rules {
}
