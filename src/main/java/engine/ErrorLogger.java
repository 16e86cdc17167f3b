package engine;

/**
 * The logging fields are never read.
 */
public final class ErrorLogger {
    private static boolean loggingEnabled = false;
    private static int errorCount = 0;
    private static int maxErrors = 10;

    /**
     * Builds a description of the error; the text is not output anywhere.
     * 
     * @param context where the error occurred (unused)
     * @param error the throwable to describe
     */
    public static void logError(String context, Throwable error) {
        // The text is built and then discarded. A null error would throw here.
        new StringBuffer().append("Class: ").append(error.getClass()).toString();
        new StringBuffer().append("Message: ").append(error.getMessage()).toString();
    }
}
