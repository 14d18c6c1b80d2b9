/**
 * A world unit that joins sprite group 2 on entry and leaves it on exit. applyLayer refreshes it,
 * stores the layer and, for layers 0 to 2, picks its sprite and animation. Each start in those
 * layers releases the unit once it is idle.
 */
public final class Carrier extends Unit
{
    public Carrier(final World world) {
        super(world);
    }

    @Override
    public final void onEnter() {
        this.world.insertSprite(this, 2);
    }

    public final void applyLayer(final int layer) {
        this.onRefresh();
        this.layer = (byte)layer;
        // Layers other than 0, 1 and 2 are still stored but change neither sprite nor animation.
        switch (layer) {
            case 0: {
                this.setSprite(1, 1);
                this.playAnimation(17, false, Codec.frameStep);
                break;
            }
            case 1: {
                this.setSprite(2, 20);
                this.playAnimation(0, false, Codec.frameStep);
                break;
            }
            case 2: {
                this.setSprite(2, 21);
                this.playAnimation(0, false, Codec.frameStep);
                break;
            }
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Any other layer value skips the idle check, so the unit is never released here.
        switch (this.layer) {
            case 0:
            case 1:
            case 2: {
                if (this.isIdle()) {
                    this.release();
                    break;
                }
                break;
            }
        }
    }

    public final void onExit() {
        this.world.removeSprite(this, 2);
    }
}
