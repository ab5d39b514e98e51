/*
 * Shape of an error reply: a nested error object holding one description string.
 */
package nortetor.app.model.entity;

public class ErrorResponse {
    public ErrorDetail error;

    public static class ErrorDetail {
        public String description;
    }
}
