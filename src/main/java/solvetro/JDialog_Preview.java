/*
 * Shows a JPanel_Preview in a non-resizable, always-on-top dialog and records its lifecycle in the
 * public opened and closed flags. The constructor builds the window, adds the panel to the content
 * pane and positions the dialog. When the window opens it resizes itself so the panel exactly
 * fills the client area, then sets opened. A user close or a dispose sets closed, so code holding
 * the dialog can check these flags without adding listeners of its own.
 */
package solvetro;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;

public class JDialog_Preview extends javax.swing.JDialog {

	public boolean closed = false;
	public boolean opened = false;
	
	
	//Root要素
    public JPanel_Preview jPanel_Preview = new JPanel_Preview();
    
    
    public JDialog_Preview() {
        initComponents();
        
        //プレビューパネルを追加
        Container con = getContentPane();
        con.add(jPanel_Preview);
        
        //自分を中央に
        setLocationRelativeTo(this);
    }
    
    /**
     * Overridden to do nothing, so an update call neither clears nor repaints the dialog.
     */
    @Override
    public void update(Graphics g) {
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        setTitle("プレビュー");
        setAlwaysOnTop(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // These gaps give the content pane a preferred size of 400x300, so pack has a size before
        // the panel's own size is applied on open.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>

    private void formWindowOpened(java.awt.event.WindowEvent evt) {
    	//サイズをぴったり
		Insets ins = this.getInsets();
        // Insets cover the frame borders and title bar. For example, a 640x360 panel with a 31 top
        // inset and 8 on the other sides makes a 656x399 window.
        setSize(jPanel_Preview.getWidth()+ins.left+ins.right, jPanel_Preview.getHeight()+ins.top+ins.bottom);
        opened = true;
    }

    private void formWindowClosed(java.awt.event.WindowEvent evt) {
    	closed = true;
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
    	// With JDialog's default HIDE_ON_CLOSE, a user close only hides the window and
    	// windowClosed does not fire, so the flag has to be set here too.
    	closed = true;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Shows the dialog by itself on the Swing event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new JDialog_Preview().setVisible(true);
            }
        });
    }

    
}
