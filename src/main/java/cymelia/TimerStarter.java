/*
 * Runnable that, when run, starts the wallpaper cycle timer of the given cyclone window.
 */
package cymelia;

final class TimerStarter implements Runnable
{
    final cyclone owner;

    TimerStarter(cyclone owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        cyclone.getTimer(owner).start();
    }
}
