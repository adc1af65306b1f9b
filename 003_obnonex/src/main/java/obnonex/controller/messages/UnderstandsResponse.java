package obnonex.controller.messages;

/**
 * Sees a response as it arrives, before the caller interprets it.
 */
public interface UnderstandsResponse<T extends ResponseMessage> {

	void consider(T response);
}
