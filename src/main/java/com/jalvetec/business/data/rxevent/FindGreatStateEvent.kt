/*
 * An event value that carries a single integer position and has no behaviour.
 */
package com.jalvetec.business.data.rxevent

class FindGreatStateEvent (val position: Int) {

}
