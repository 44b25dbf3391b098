/*
 * Combines challenge-response verification, identity-document queries and a target application ID
 * in one type.
 */
package net.belrerix.bpms.authgateway.interfaces;

public interface IChallengeResponseWithApplicationAndGetUserInfoEx extends IChallengeResponse, IGetUserInfoEx, IApplication {

}
