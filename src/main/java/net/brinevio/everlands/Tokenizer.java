/*
 * Splits a string into tokens separated by any char of a delimiter set; a cursor lets each
 * nextToken call continue where the previous one stopped, and countTokens looks ahead without
 * moving it.
 */
package net.brinevio.everlands;

/**
 * String tokenizer.
 */
public final class Tokenizer {
    
    private String text;
    private String delims;
    private int tail;
    private int cursor;
    
    public Tokenizer(String text, String delims) {
        tail = text.length();
        cursor = 0;
        this.text = text;
        this.delims = delims;
    }
    
    /**
     * Skips a run of delimiters, then returns the longest following run of non-delimiters, or null
     * once only delimiters remain; for "a,,b" with "," it returns "a", then "b", then null.
     */
    public final String nextToken() {
        String result;
        
        // Skip delimiters
        while (cursor < tail) {
            if (delims.indexOf(text.charAt(cursor)) >= 0) {
                cursor++;
            } else {
                break;
            }
        }
        
        // Find next delimiter
        if (cursor >= tail) {
            result = null;
        } else {
            int start = cursor;
            while (cursor < tail) {
                if (delims.indexOf(text.charAt(cursor)) < 0) {
                    cursor++;
                } else {
                    break;
                }
            }
            result = text.substring(start, cursor);
        }
        return result;
    }
    
    public final int countTokens() {
        // A copy of the cursor is used, so the count covers only tokens not yet returned and
        // repeated calls give the same answer.
        int cursor2 = cursor;
        int count = 0;
        while (cursor2 < tail) {
            
            // Skip delimiters
            while (cursor2 < tail) {
                if (delims.indexOf(text.charAt(cursor2)) >= 0) {
                    cursor2++;
                } else {
                    break;
                }
            }
            
            // Find next delimiter
            if (cursor2 >= tail) {
                break;
            } else {
                while (cursor2 < tail) {
                    if (delims.indexOf(text.charAt(cursor2)) < 0) {
                        cursor2++;
                    } else {
                        break;
                    }
                }
                count++;
            }
        }
        return count;
    }
}
