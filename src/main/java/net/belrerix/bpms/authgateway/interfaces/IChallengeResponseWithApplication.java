/*
 * Combines challenge-response verification with passing a target application ID to the gateway.
 */
package net.belrerix.bpms.authgateway.interfaces;

public interface IChallengeResponseWithApplication extends IChallengeResponse, IApplication {

}
