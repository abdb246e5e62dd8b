/*
 * Checked exception for failed message conversions; its constructors pass message and cause
 * straight to Exception.
 */
package eu.ixnezo.nrps.drac.adapter.transformation;

public class MessageTransformationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageTransformationException() {
		super();
	}

    public MessageTransformationException(String message) {
        super(message);
    }

    public MessageTransformationException(Throwable t) {
        super(t);
    }

    public MessageTransformationException(String message, Throwable t) {
        super(message, t);
    }
    
    /**
     * Prints the message after a short class label; from the no-argument constructor that message
     * is null.
     */
    @Override
    public String toString(){
    	return "MessageTransformationException: " + this.getMessage();
    }

}
