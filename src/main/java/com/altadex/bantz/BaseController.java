package com.altadex.bantz;

/**
 * Base of the chat screen controllers. The fragment forwards its lifecycle here and the _on...
 * hooks bind and unbind the fragment's views.
 */
public abstract class BaseController {

    protected boolean started = false;
    private boolean active = false;
    private boolean viewCreated = false;

    /**
     * Marks the controller active and binds the views again, since another controller may have
     * taken them over in between.
     */
    public void setActive() {
        active = true;
        if (viewCreated) {
            _onDestroyView();
            _onCreateView();
        }
    }

    public boolean isActive() {
        return active;
    }

    public void onCreateView() {
        viewCreated = true;
        _onCreateView();
    }

    public void onDestroyView() {
        viewCreated = false;
        _onDestroyView();
    }

    public void onStart() {
        started = true;
        _onStart();
    }

    public void onStop() {
        started = false;
        _onStop();
    }

    public void onDestroy() {
    }

    public abstract void _onCreateView();

    public abstract void _onDestroyView();

    public abstract void _onStart();

    public abstract void _onStop();
}
