/*
 * Template that runs step up to a given number of times while canContinue allows, wrapped by
 * onStart and onFinish, with a value slot that subclasses can fill. For example, repeat(3) with
 * canContinue always true calls step three times, and a zero count returns without calling onStart
 * or onFinish.
 */
package ly.persona.sdk;

abstract class RepeatTask<B>
{
    private int total = 0;
    private int remaining = 0;
    private B value;
    boolean active = false;

    /**
     * Stops at zero so the count never goes negative.
     */
    private void decrementRemaining()
    {
        if ( remaining != 0 )
        {
            remaining--;
        }
    }

    private void resetRemaining()
    {
        remaining = total;
    }

    private boolean hasRemaining()
    {
        return remaining > 0;
    }

    abstract boolean canContinue();

    abstract void step();

    abstract void onStart();
    
    abstract void onFinish();

    public void setValue( B value )
    {
        this.value = value;
    }

    /**
     * A negative count still calls onStart and onFinish but never step, because hasRemaining is
     * false. After the loop, the count is restored to total.
     */
    protected void repeat( int times )
    {
        if ( times == 0 )
        {
            return;
        }

        remaining = times;
        total = times;

        resetRemaining();
        
        onStart();

        while ( canContinue() && hasRemaining() )
        {
            step();
            decrementRemaining();
        }

        resetRemaining();
        
        onFinish();
    }

    public B getValue()
    {
        return value;
    }
}
