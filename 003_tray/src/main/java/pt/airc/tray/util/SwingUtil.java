package pt.airc.tray.util;

import java.awt.Component;
import java.awt.Window;

public class SwingUtil
{
    private SwingUtil()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Centra a janela, com o tamanho atual, sobre o componente pai ou, sem pai, no ecrã.
     */
    public static void centrarNoEcra(Window janela, Component pai)
    {
        janela.setLocationRelativeTo(pai);
    }
}
