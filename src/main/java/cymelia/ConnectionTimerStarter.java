/*
 * Runnable that, when run, starts the connection timer of the given cyclone window.
 */
package cymelia;

final class ConnectionTimerStarter implements Runnable
{
    final cyclone owner;

    ConnectionTimerStarter(cyclone owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        cyclone.getConnectionTimer(owner).start();
    }
}
