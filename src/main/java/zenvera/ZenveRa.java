package zenvera;

/**
 * The player type the services hand out; ExoMediaPlayer is the implementation.
 */
public abstract class ZenveRa extends ZenveRaBase {

    public abstract long getCurrentPosition();
}
