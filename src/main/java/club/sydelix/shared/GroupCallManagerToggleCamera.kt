package club.sydelix.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turn the local camera on or off for the active mesh call. */
internal suspend fun groupCallToggleCamera(on: Boolean, m: MeshMedia) {
    // Opening or closing a camera device may block, so it runs on the IO dispatcher. The state
    // changes below run back on the caller's context.
    val cam = withContext(Dispatchers.IO) {
        // MeshMedia.setCameraOn can throw; a failure is logged and
        // treated as "no track" so the notice below can report it.
        try {
            m.setCameraOn(on)
        } catch (e: Throwable) {
            Log.e("PeerGroupCallMgr", "camera toggle failed: $e")
            null
        }
    }
    // The camera was asked to come on but nothing opened: say so and
    // leave the toggle as it was. Turning the camera off hands back the
    // placeholder instead.
    if (on && cam == null) {
        ChatManager.notices.tryEmit("No camera responded")
        return
    }
    // The call may have ended or changed while setCameraOn ran.
    if (GroupCallManager.media === m && GroupCallManager.session.value != null) {
        // Swap the track on every peer's video sender.
        GroupCallManager.connections.values.forEach { it.replaceVideoTrack(cam) }
        // The published track and flag change only after every connection carries the new track.
        // Observers never see a camera that peers lack.
        GroupCallManager.localVideo.value = cam
        GroupCallManager.cameraOn.value = on
        // Turning the camera on also turns the speaker on; it is never
        // turned back off here.
        if (on && !GroupCallManager.speakerOn.value) {
            GroupCallManager.speakerOn.value = true
            m.setSpeaker(true)
        }
        // The announcement goes out only when the state above was applied to the same live call.
        GroupCallManager.announceCamera()
    }
}
