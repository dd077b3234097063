package pt.airc.tray.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class IconesMaterial {

    // ── Códigos Unicode dos ícones utilizados ────────────────────────────────
    public static final String MENU         = "\uE5D2"; // menu
    public static final String FOLDER       = "\uE2C7"; // folder
    public static final String DESCRIPTION  = "\uE873"; // description
    public static final String CHECK_CIRCLE = "\uE86C"; // check_circle
    public static final String WARNING      = "\uE002"; // warning
    public static final String CANCEL       = "\uE5C9"; // cancel
    public static final String PUSH_PIN     = "\uE89F"; // push_pin
    public static final String KEEP         = "\uE6AA"; // keep
    public static final String KEEP_OFF     = "\uE6F9"; // keep_off
    public static final String CLOUD_UPLOAD = "\uE2C3"; // cloud_upload

    private static final Font FONTE = carregarFonte();

    private IconesMaterial() {}

    private static Font carregarFonte() {
        try (InputStream is = IconesMaterial.class
                .getResourceAsStream("/fonts/MaterialIcons-Regular.ttf")) {
            return is != null ? Font.createFont(Font.TRUETYPE_FONT, is) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean fonteDisponivel() {
        return FONTE != null;
    }

    /**
     * Carrega um ícone PNG de resources e tinge-o com a cor fornecida.
     * Utiliza a área transparente do PNG como máscara (alpha) e aplica a cor sólida.
     *
     * @param resourcePath caminho em resources (ex.: "/icon/cancelar.png")
     * @param cor          cor de preenchimento do ícone
     * @param tamanho      tamanho em píxeis (quadrado)
     * @return ImageIcon pintado, ou null se não encontrar o recurso ou falhar a leitura
     */
    public static ImageIcon criarIconePNG(String resourcePath, Color cor, int tamanho) {
        try (InputStream is = IconesMaterial.class.getResourceAsStream(resourcePath)) {
            if (is == null) return null;
            BufferedImage src = ImageIO.read(is);
            BufferedImage img = new BufferedImage(tamanho, tamanho, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,     RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage(src, 0, 0, tamanho, tamanho, null);
            g2.dispose();

            // Pinta a máscara (alpha) com a cor fornecida
            int r = cor.getRed(), g = cor.getGreen(), b = cor.getBlue();
            for (int y = 0; y < tamanho; y++) {
                for (int x = 0; x < tamanho; x++) {
                    int argb = img.getRGB(x, y);
                    int alpha = (argb >> 24) & 0xFF;
                    if (alpha > 0) {
                        img.setRGB(x, y, (alpha << 24) | (r << 16) | (g << 8) | b);
                    }
                }
            }
            return new ImageIcon(img);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cria um ImageIcon com o glifo Material Icons renderizado.
     *
     * @param glifo   string Unicode do ícone (usar as constantes da classe)
     * @param cor     cor do ícone
     * @param tamanho tamanho do glifo em píxeis
     * @return ImageIcon pronto a usar, ou null se a fonte não estiver disponível
     */
    public static ImageIcon criarIcone(String glifo, Color cor, int tamanho) {
        if (FONTE == null) return null;
        int dim = tamanho + 8;
        BufferedImage img = new BufferedImage(dim, dim, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(FONTE.deriveFont((float) tamanho));
        g2.setColor(cor);
        FontMetrics fm = g2.getFontMetrics();
        int x = (dim - fm.stringWidth(glifo)) / 2;
        int y = (dim - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(glifo, x, y);
        g2.dispose();
        return new ImageIcon(img);
    }
}
