package listeners;

/**
 * Player events for the web screen, delivered by RadioManager. Actions: onConnected, onPlay,
 * onError, onClose, onPrev, onNext. States: isPlaying, isLoading, isPlayWhenReady, isBuffering.
 */
public interface PlayerListener {
    void onPlayerAction(String action);
    void onPlayerState(String action, boolean status);
}
