package pt.airc.tray.dialogs.internals;

import javax.swing.JFrame;

import org.apache.commons.imaging.Imaging;

import pt.airc.tray.util.SwingUtil;

/**
 * This is an undecorated, empty frame. It is packed, centred and made visible inside the
 * constructor.
 */
public class DummyFrame extends JFrame
{

	private static final long serialVersionUID = 1L;

	public DummyFrame(String title )
	{

		super( title );
		this.setUndecorated( true );
		this.pack( );
		SwingUtil.centrarNoEcra( this, null );
		// The frame is shown before the icon is applied, so the icon appears on a window that is
		// already visible.
		this.setVisible( true );

	    // aplicar o ícone da aplicação
	    aplicarIcone( this );

	}

    /**
     * Carrega as imagens do ficheiro .ico embebido nos recursos
     * ('/AIRCtray.ico') e aplica-as a qualquer {@link java.awt.Window Window}.<br/>
     * Falha silenciosamente - o ícone é estético, nunca deve parar a aplicação.
     */
    public static void aplicarIcone(java.awt.Window window) {
        try (java.io.InputStream is = DummyFrame.class.getResourceAsStream("/AIRCtray.ico")) {
            if (is == null) return;
           
            // The stream is closed by try-with-resources. Decoding errors are swallowed by the
            // catch below.
            java.util.List<java.awt.image.BufferedImage> frames = Imaging.getAllBufferedImages(is, "AIRCtray.ico");
            // An empty list leaves the window's current icon unchanged.
            if (!frames.isEmpty()) window.setIconImages(new java.util.ArrayList<>(frames));
        } catch (Exception ignorado) {
        }
    }
}
