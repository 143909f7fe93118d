/*
 * Supplies the flag name for a BooleanByteConverter and keeps a shared static instance slot.
 */
package unnamed;

public final class NetworkEventCountJob extends BooleanByteConverter
{
    public static NetworkEventCountJob instance;

    @Override
    public final String getFlagName() {
        return "com.google.firebase.perf.NetworkEventCountBackground";
    }
}
