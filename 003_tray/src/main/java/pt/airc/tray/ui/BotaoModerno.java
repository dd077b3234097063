/*
 * A JButton whose look comes from three fields: background, text and border. setPorDefeito and
 * setDestruicao each overwrite all three and repaint at once, so whichever was called last decides
 * the look. The mouse listener switches between that resting look and a hover look in which the
 * border colour fills the background.
 */
package pt.airc.tray.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import pt.airc.tray.config.ParametrosAIRCtray;

/**
 * Botão com o aspeto da aplicação: normal, por defeito (escolha principal) ou de destruição.
 */
public class BotaoModerno extends JButton
{
    private static final long serialVersionUID = 1L;

    private static final Color COR_DESTRUICAO = new Color(0xC6, 0x28, 0x28);

    private Color fundo = ParametrosAIRCtray.COR_BOTAO_FUNDO_NORMAL;
    private Color texto = ParametrosAIRCtray.COR_BOTAO_TEXTO_NORMAL;
    private Color borda = ParametrosAIRCtray.COR_BOTAO_PRIMARIO;

    public BotaoModerno(String texto)
    {
        super(texto);
        setFocusPainted(false);
        // The look-and-feel's own button fill is turned off and the component is opaque, so the
        // background set in aplicarCores is painted as a flat fill.
        setContentAreaFilled(false);
        setOpaque(true);
        aplicarCores(false);
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                // Disabled buttons keep their resting colours when the mouse is over them.
                aplicarCores(isEnabled());
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                aplicarCores(false);
            }
        });
    }

    /** Aspeto de escolha principal (ex.: "Fechar", "Cancelar"). */
    public void setPorDefeito(boolean porDefeito)
    {
        // Passing false restores the normal colours, just as setDestruicao(false) does.
        fundo = porDefeito ? ParametrosAIRCtray.COR_BOTAO_PRIMARIO : ParametrosAIRCtray.COR_BOTAO_FUNDO_NORMAL;
        texto = porDefeito ? ParametrosAIRCtray.COR_BOTAO_TEXTO_HOVER : ParametrosAIRCtray.COR_BOTAO_TEXTO_NORMAL;
        borda = ParametrosAIRCtray.COR_BOTAO_PRIMARIO;
        aplicarCores(false);
    }

    /** Aspeto de ação destrutiva (ex.: "Apagar cache"). */
    public void setDestruicao(boolean destruicao)
    {
        // White background, with the destructive colour for text and border; hovering then fills
        // the button with that colour.
        fundo = destruicao ? Color.WHITE : ParametrosAIRCtray.COR_BOTAO_FUNDO_NORMAL;
        texto = destruicao ? COR_DESTRUICAO : ParametrosAIRCtray.COR_BOTAO_TEXTO_NORMAL;
        borda = destruicao ? COR_DESTRUICAO : ParametrosAIRCtray.COR_BOTAO_PRIMARIO;
        aplicarCores(false);
    }

    private void aplicarCores(boolean hover)
    {
        // On hover the border colour becomes the background and the text takes the hover colour;
        // the border itself does not change.
        setBackground(hover ? borda : fundo);
        setForeground(hover ? ParametrosAIRCtray.COR_BOTAO_TEXTO_HOVER : texto);
        // The line width is the configured thickness rounded to whole pixels, and the empty border
        // keeps 4 px above and below and 12 px at each side between the line and the text.
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borda, Math.round(ParametrosAIRCtray.ESPESSURA_BORDA_BOTAO)),
                BorderFactory.createEmptyBorder(4, 12, 4, 12)));
    }
}
