/*
 * Thrown by IChallengeResponseImpl.verify when the echoed challenge differs byte-for-byte from the
 * one set.
 */
package net.belrerix.bpms.authgateway.exceptions;

/**
 * 挑战值不符异常
 */
public class ChallengeMismatchException extends AuthGatewayException {

	private static final long serialVersionUID = 1205171506285321661L;

	public ChallengeMismatchException() {
		super();
	}
	public ChallengeMismatchException(String msg)
	{
		super(msg);
	}

}
