/*
 * Combines challenge-response verification with queries for the user's identity document type and
 * number.
 */
package net.belrerix.bpms.authgateway.interfaces;

public interface IChallengeResponseWithGetUserInfoEx extends IChallengeResponse, IGetUserInfoEx {

}
