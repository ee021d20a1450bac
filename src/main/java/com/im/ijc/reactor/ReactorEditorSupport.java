/*
 * Opens and closes the editor window for one reactor data object. It keeps only a weak reference
 * to the window, so once the reference is cleared the next open() builds a new window.
 */
package com.im.ijc.reactor;

import java.lang.ref.WeakReference;

import org.openide.cookies.CloseCookie;
import org.openide.cookies.OpenCookie;

public class ReactorEditorSupport implements OpenCookie, CloseCookie {
    
    private ReactorDataObject reactorDataObject;
    /**
     * Starts empty, so the first open() creates the window.
     */
    private WeakReference<ReactorEditorTopComponent> topComponentRef = new WeakReference<ReactorEditorTopComponent>(null);

    public ReactorEditorSupport(ReactorDataObject reactorDataObject) {
        this.reactorDataObject = reactorDataObject;
    }

    @Override
    public void open() {
        // Reuses the window while it is still referenced; otherwise a new one is created and
        // remembered.
        ReactorEditorTopComponent topComponent = topComponentRef.get();
        if(topComponent == null) {
            topComponent = new ReactorEditorTopComponent(reactorDataObject);
            topComponentRef = new WeakReference<ReactorEditorTopComponent>(topComponent);
        }
        topComponent.open();
        topComponent.requestActive();
    }

    public void setTopComponent(ReactorEditorTopComponent topComponent) {
        // Replaces any previously remembered window, letting a window created elsewhere become the
        // one this support opens and closes.
        topComponentRef = new WeakReference<ReactorEditorTopComponent>(topComponent);
    }
    
    @Override
    public boolean close() {
        // Returns false when no window is referenced; otherwise it returns the window's own close
        // result.
        ReactorEditorTopComponent topComponent = topComponentRef.get();
        if(topComponent != null) {
            return topComponent.close();
        }
        return false;
    }

    public void validatePanel() {
        // Does nothing when no window is referenced.
        ReactorEditorTopComponent topComponent = topComponentRef.get();
        if(topComponent != null) {
            topComponent.validatePanel();
        }
    }
}
