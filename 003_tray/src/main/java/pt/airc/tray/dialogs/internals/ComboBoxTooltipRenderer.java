/*
 * Renders each entry of a string list or combo box with the default list renderer and, while an
 * entry is rendered, sets the list's tooltip to the text at the same index in a separately
 * supplied list.
 */
package pt.airc.tray.dialogs.internals;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Mostra, em cada elemento da caixa de seleção, o tooltip com o mesmo índice.
 */
public class ComboBoxTooltipRenderer implements ListCellRenderer<String>
{
    private final DefaultListCellRenderer base = new DefaultListCellRenderer();
    private ArrayList<String> tooltips = new ArrayList<>();

    @Override
    public Component getListCellRendererComponent(JList<? extends String> list, String value, int index,
            boolean isSelected, boolean cellHasFocus)
    {
        Component comp = base.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Index -1, used for a closed combo box's own display, and entries beyond the tooltip list
        // leave the previous tooltip unchanged.
        if (index >= 0 && index < tooltips.size())
        {
            list.setToolTipText(tooltips.get(index));
        }
        return comp;
    }

    /**
     * Keeps the given list itself, so later changes show on the next render; it must not be null,
     * since every render calls size() on it.
     */
    public void setTooltips(ArrayList<String> tooltips)
    {
        this.tooltips = tooltips;
    }
}
