/*
 * Declares an empty abstract base type with no fields or methods.
 */
package net.calrinex.liveoperator.peer.data;

public abstract class PeerDataBase {

}
