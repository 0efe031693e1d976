/*
 * Stand-in for the maker's nanako RO_getChallenge (not to be had): what LoginServlet.doChallengeCode returns.
 */
package jp.co.caldabex.nanako.common;

public class RO_getChallenge {
}
