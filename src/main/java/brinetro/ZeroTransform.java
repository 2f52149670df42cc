/*
 * Asks the user to confirm, then rewrites each selected object so its geometry sits in world
 * coordinates under a fresh default coordinate system. prompt shows a modal dialog whose button
 * listeners record the choice and dispose it, so prompt can return that choice directly. zero
 * calls prompt first and does nothing unless the user accepted. Triangle and spline meshes have
 * their vertex positions mapped through the object's local-to-world matrix. Cube, cylinder and
 * sphere are first converted to a triangle mesh, which then replaces the object. The window is
 * refreshed once after every selected object is handled.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import buoy.xml.IconResource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ZeroTransform {
    
    /**
     * Starts false and only the Ok listener sets it, so Cancel or closing the dialog from its
     * title bar makes prompt return false.
     */
    private boolean ok = false;
    private boolean ready = false;
    
    public ZeroTransform() {
        
    }
    
    public boolean prompt() {
        
        JDialog frame = new JDialog();
        frame.setModal(true);
        frame.setTitle("Convert to World Coordinates");
        frame.setSize(600, 440);
        
        frame.setLayout(new BorderLayout());
        // The leading slash resolves the icon from the classpath root rather than from this
        // class's package.
        ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
        frame.setIconImage(iconImage.getImage());
        
        
        /*Description Area*/
        ImageIcon icon = new IconResource("brinetro/images/zero_coords.png");
        JLabel infographicImageLabel = new JLabel(icon);
        infographicImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        infographicImageLabel.setVerticalAlignment(SwingConstants.CENTER);

        JPanel textPanel = new JPanel();
        JLabel instructionLabel = new JLabel("<html><h3>Warning this operation is not reversable.</h3> <p>This operation will convert the selected object coordinate system to zero and translate " 
            + "the object verticies to they remain in the same world location. Cube, Cylinder and Sphere are converted to TriangleMesh. </p> </html>");
        // A fixed preferred size makes the HTML label wrap its paragraph within that width instead
        // of laying it out as one long line.
        instructionLabel.setPreferredSize(new Dimension(480, 110));
        textPanel.add(instructionLabel);
        
        /* Buttons */
        JPanel buttonsPanel = new JPanel();
        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {        
                ok = true;
                ready = true;
                // Disposing the dialog ends the blocking setVisible call in prompt, which then
                // reads ok.
                frame.dispose();
            }    
        });
        buttonsPanel.add(okButton);
        
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {        
                ready = true;
                frame.dispose();
            }    
        });
        buttonsPanel.add(cancelButton);

        frame.add(infographicImageLabel, BorderLayout.NORTH);
        frame.add(textPanel, BorderLayout.CENTER);
        frame.add(buttonsPanel, BorderLayout.SOUTH);

        frame.setAlwaysOnTop(true);
        // A null reference component centres the dialog on the screen.
        frame.setLocationRelativeTo(null);
        // Because the dialog is modal, this call blocks until a button listener disposes it, so
        // the return below sees the flag that listener set.
        frame.setVisible(true);
        return ok;
    }
    
    public void zero(ADSWindow window) {
        boolean accept = prompt();
        
        if (!accept) {
            return;
        }

        Scene theScene = window.getScene();
        LayoutModeling layout = new LayoutModeling();

        // Holds indices into the scene's object list, one per selected object; an empty selection
        // skips the loop and only refreshes the window.
        int sel[] = theScene.getSelection();

        for (int i=0; i<sel.length; i++) {
            ObjectInfo obj = theScene.getObject(sel[i]);
            Object co = obj.getObject();
            CoordinateSystem c = layout.getCoords(obj);
            if (co instanceof TriangleMesh) {
                TriangleMesh triangleMesh = (TriangleMesh) obj.getObject();
                Vec3 vecs[] = triangleMesh.getVertexPositions();
                for (int e=0; e<vecs.length; e++) {
                    Vec3 v = vecs[e];
                    // fromLocal maps local points to world points; with the object's origin at (1,
                    // 0, 0) and no rotation, a vertex at (0, 0, 0) becomes (1, 0, 0).
                    Mat4 mat4 = c.duplicate().fromLocal();
                    mat4.transform(v);
                    vecs[e] = v;
                }
                // The array is written back through the setter so the mesh takes the new
                // positions.
                triangleMesh.setVertexPositions(vecs);

                CoordinateSystem c2 = new CoordinateSystem();
                // The vertices now carry the old placement, so the object's coordinates are reset
                // to avoid applying that placement twice.
                obj.setCoords(c2);
                // Cached meshes still reflect the old vertices and coordinates and must be dropped
                // after the change.
                obj.clearCachedMeshes();

            } else if (co instanceof SplineMesh) {
                SplineMesh splineMesh = (SplineMesh) obj.getObject();
                Vec3 vecs[] = splineMesh.getVertexPositions();
                for (int e=0; e<vecs.length; e++) {
                    Vec3 v = vecs[e];
                    Mat4 mat4 = c.duplicate().fromLocal();
                    mat4.transform(v);
                    vecs[e] = v;
                }
                splineMesh.setVertexPositions(vecs);

                CoordinateSystem c2 = new CoordinateSystem();
                obj.setCoords(c2);
                obj.clearCachedMeshes();
            } else if (co instanceof Cube || co instanceof Cylinder || co instanceof Sphere) {
                // Primitives have no vertex list to move, so they are turned into a triangle mesh
                // first and that mesh gets the transform.
                TriangleMesh triangleMesh = obj.getObject().convertToTriangleMesh(0.05);
                    
                Vec3 vecs[] = triangleMesh.getVertexPositions();
                for (int e=0; e<vecs.length; e++) {
                    Vec3 v = vecs[e];
                    Mat4 mat4 = c.duplicate().fromLocal();
                    mat4.transform(v);
                    vecs[e] = v;
                }
                triangleMesh.setVertexPositions(vecs);

                CoordinateSystem c2 = new CoordinateSystem();
                obj.setCoords(c2);
                // The original primitive is replaced here, which is why the dialog warns that the
                // step cannot be undone.
                obj.setObject(triangleMesh);
                obj.clearCachedMeshes();

            }
        }
        // Redrawn once after the whole selection rather than once per object.
        window.updateImage();
        window.updateProperties();

    }
}
