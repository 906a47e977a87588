/**
 * Sends a content purchase request over an HttpConnection and turns the pipe-separated reply into
 * a numeric result code and a data string. Callers send first, which resets the connection and
 * sets the code to -100, then call parseResponse and read getResultCode and getResponseData. The
 * reply's first field selects the outcome: SUCCESS stores the third field as data, FAILURE stores
 * a code taken from the second field.
 */
public final class PlayerClient {
    private int resultCode;
    private HttpConnection connection;
    public static boolean debugMode = false;

    private String responseData;

    public PlayerClient() {
        this.responseData = "";
        this.connection = new HttpConnection();
    }

    /**
     * Connection state overrides the stored code: -1 on a connection error, -2 when finished is
     * set, otherwise the last code from sending or parsing.
     */
    public final int getResultCode() {
        if (this.connection.hasError()) {
            return -1;
        }
        if (this.connection.finished) {
            return -2;
        }
        return this.resultCode;
    }

    // Returns the field at the given position of a '|'-separated response, or null if there is none.
    private static String getPipeField(String responseText, int index, char delimiter) {
        int startIndex = 0;
        int origIndex = index;
        // The search starts at position 1, so a pipe at position 0 is never a separator. For
        // "SUCCESS|x|data" and index 2, the loop moves the bounds to 7/9 and then 9/-1, the end
        // becomes the length 14, the start moves past the pipe to 10, and the result is "data".
        int endIndex = responseText.indexOf('|', 1);

        while (index > 0) {
            if (startIndex == -1) {
                return null;
            }
            startIndex = endIndex;
            endIndex = responseText.indexOf('|', startIndex + 1);
            --index;
        }

        if (startIndex == -1) {
            return null;
        }

        if (endIndex == -1) {
            endIndex = responseText.length();
        }

        if (origIndex > 0) {
            ++startIndex;
        }

        if (startIndex == endIndex) {
            return "";
        }
        if (startIndex > endIndex) {
            return null;
        }

        try {
            char[] chars = new char[endIndex - startIndex];
            responseText.getChars(startIndex, endIndex, chars, 0);
            return new String(chars);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public final void sendContentPurchase(String baseUrl, String userId, String userToken,
                                          String purchaseId, String lang, String extraData) {
        this.connection.reset();
        String enc = "%7C";
        // Each pipe is sent as %7C, so the fields reach the server as one query value.
        String requestPath = "b=contentpurchase" + enc + purchaseId + enc;
        String requestString = requestPath + userId + enc + userToken + enc + lang;

        if (!extraData.equals("")) {
            requestString = requestString + "&d=" + extraData;
        }

        this.resultCode = -100;
        System.out.println("XPlayer.SendByGet(): " + requestString);
        this.connection.send(baseUrl, requestString);
    }

    public final boolean parseResponse() {
        if (this.connection.hasError()) {
            return false;
        }
        if (this.connection.finished) {
            return true;
        }

        if (this.connection.responseText != null && this.connection.responseText != "") {
            String status = getPipeField(this.connection.responseText, 0, '|');

            try {
                if (status.equals("FAILURE")) {
                    getPipeField(this.connection.responseText, 1, '|');
                    // A numeric second field becomes the result code directly.
                    this.resultCode = Integer.parseInt(getPipeField(this.connection.responseText, 1, '|'));
                    return true;
                }
            } catch (NumberFormatException e) {
                // A non-numeric FAILURE detail defaults to 40; one containing "PB" is instead
                // parsed from its third character on, so "PB12" gives 12.
                this.resultCode = 40;
                String detail = getPipeField(this.connection.responseText, 1, '|');
                if (detail.indexOf("PB") != -1) {
                    try {
                        this.resultCode = Integer.parseInt(detail.substring(2, detail.length()));
                    } catch (NumberFormatException ignore) {
                    }
                }
                return true;
            }

            if (status.equals("SUCCESS")) {
                this.responseData = getPipeField(this.connection.responseText, 2, '|');
                this.resultCode = 0;
                return true;
            }
        }

        // An empty reply or an unknown status also ends as code 40.
        this.resultCode = 40;
        return true;
    }

    public final String getResponseData() {
        return this.responseData;
    }
}
