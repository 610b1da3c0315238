/*
 * Stops ringing and clears the incoming call when another device of the user has taken it.
 */
package club.sydelix.shared

import org.json.JSONObject

internal class TakenCallHandler(
    private val json: JSONObject,
) {
    fun run() {
        val gid = json.optInt("groupId", -1)
        Log.i("PeerGroupCallMgr", "GROUP_CALL_TAKEN from my other device (ringing=${GroupCallManager.incoming.value != null})")
        if (GroupCallManager.incoming.value == null) return
        // A missing groupId (-1) clears whatever call is ringing; otherwise only a matching call
        // is cleared.
        if (gid >= 0) {
            if (GroupCallManager.incoming.value?.groupId != gid) return
        }
        GroupCallManager.stopRing()
        GroupCallManager.incoming.value = null
    }
}
