/*
 * Login reply fields on top of BaseResponse; MESSAGE starts as empty, not null.
 */
package nortetor.app.model.entity;

public class LoginResponse extends BaseResponse {

    public String MSG;

    public MessageContent RESPONSE;

    public class MessageContent {
        public String MESSAGE = "";
    }
}
