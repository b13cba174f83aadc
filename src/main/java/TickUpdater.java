// SKELETON (to be filled by the match-engine work): the per-frame match update.
final class TickUpdater {
    static void tick(boolean resumed) {
    }
}
