/*
 * A background thread that, every two seconds while enabled, makes sure a bridge folder with in
 * and out subfolders exists beside the saved scene and walks every scene object to build a path
 * named after its id under out. running and enabled are volatile so that shutdown and setEnabled,
 * called from other threads, are seen by the loop. While disabled the loop only sleeps.
 */
package brinetro.bridge;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.util.Vector;

public class Bridge extends Thread {
    
    ADSWindow window;
    
    private volatile boolean running = true;
    private volatile boolean enabled = false;
    
    public Bridge(ADSWindow window) {
        this.window = window;
    }
    
    public void init() {
        
    }
    
    public void run() {
        // The scene is read once when the thread starts, so every pass works on that same scene
        // object.
        Scene sc = window.getScene();
        while (running) {
            if (enabled) {
                System.out.println("CAD Bridge");
                // A scene that was never saved has no directory, and no folders are made for it.
                if (sc.getDirectory() != null) {
                    String sceneName = sc.getName();
                    // Cuts at the first ".ads", so "part.ads" gives "part"; a name without it is
                    // used unchanged.
                    if (sceneName.indexOf(".ads") != -1) {
                     sceneName = sceneName.substring(0, sceneName.indexOf(".ads")); // Remove .ads
                    }

                    // Layout is <dir>/<name>/bridge/in and <dir>/<name>/bridge/out. mkdirs makes
                    // <dir>/<name> too if it is missing; bridge must exist before in and out.
                    String bridgePathRoot = sc.getDirectory()+System.getProperty("file.separator")+ 
                        sceneName + System.getProperty("file.separator")+"bridge";
                    File d = new File(bridgePathRoot);
                    if (!d.exists()) { d.mkdirs(); } 
                    
                    // Plain mkdir is enough for in and out because their parent was created just
                    // above.
                    String readPathRoot = bridgePathRoot+System.getProperty("file.separator")+"in";
                    d = new File(readPathRoot);
                    if (!d.exists()) { d.mkdir(); }
                    
                    String writePathRoot = bridgePathRoot+System.getProperty("file.separator")+"out";
                    d = new File(writePathRoot);
                    if (!d.exists()) { d.mkdir(); }
                    
                    
                    Vector<ObjectInfo> allObjects = sc.getObjects(); // All Scene objects
                    
                    for (int i=0; i<allObjects.size(); i++) {
                        ObjectInfo info = allObjects.elementAt(i);
                        // One entry per object, named by its id inside the out folder.
                        String s = writePathRoot+System.getProperty("file.separator")
                            +info.getId();
                    }
                }
            }
            
            try {
                // Paces the polling; any exception, an interrupt included, is swallowed, so only
                // shutdown ends the loop.
                Thread.sleep(2000);
            } catch(Exception e) {
                
            }
        }
    }
    
    public void shutdown() {
        running = false;
    }

    public void setEnabled(boolean e) {
        enabled = e;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
