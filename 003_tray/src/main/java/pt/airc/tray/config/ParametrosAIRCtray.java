package pt.airc.tray.config;

import java.awt.Color;
import java.io.File;

/**
 * Guarda todos os parâmetros de configuração e personalização da aplicação AIRCtray.
 */
public final class ParametrosAIRCtray {

    /**
     * Holds constants only, so it is never instantiated.
     */
    private ParametrosAIRCtray() {}
    
    // Textos e localização
    /**
     * Tipo de letra usado na minijanela de ficheiros.
     */
    public static final String TIPO_LETRA_APP="Segoe UI";    // Tipo de letra usado na minijanela de ficheiros.


    // Cores principais da aplicação
    /**
     * Cor principal do texto da interface.
     */
    public static final Color COR_TEXTO_APP = new Color(0x46, 0x46, 0x46); //Cor principal do texto da interface.

    // Pastas e recursos da aplicação
    /**
     * Pasta de trabalho usada para documentos temporários durante a sessão.
     */
    public static final String DIR_TRABALHO=System.getProperty("java.io.tmpdir")+"AIRC"+File.separator+"AIRCtray"; //Pasta de trabalho usada para documentos temporários durante a sessão

    
    // Comportamento de notificações
    /**
     * Título da notificação de substituição de ficheiro.
     */
    public static final String TOAST_SUBSTITUIR_TITULO = "ALERTA";
    /**
     * Mensagem da notificação de substituição de ficheiro.
     */
    public static final String TOAST_SUBSTITUIR_MENSAGEM = "Documento <b>%s</b> já foi aberto no seu computador e podem existir <b>alterações por guardar</b>.<br/><br/>Escolha uma das seguintes opções:";
    /**
     * Texto do botão de confirmação na notificação de substituição.
     */
    public static final String TOAST_SUBSTITUIR_CONFIRMAR = "Abrir o ficheiro original do servidor";
    /**
     * Texto do botão de cancelamento na notificação de substituição.
     */
    public static final String TOAST_SUBSTITUIR_CANCELAR = "Abrir o ficheiro local existente";
    
    /**
     * Título da notificação de autenticação.
     */
    public static final String TOAST_AUTENTICACAO_TITULO = "Autenticação necessária";
    /**
     * Mensagem da notificação de autenticação.
     */
    public static final String TOAST_AUTENTICACAO_MENSAGEM = "O AIRCtray não consegue iniciar sessão no portal. Foi aberta uma janela do browser com o pedido de autenticação do utilizador <b>%s</b>.%s<br/><br/>Autentique-se e feche a janela do browser.<br/><br/>As operações deste utilizador ficam suspensas até nova autenticação.";
    /**
     * HTML fragment with its own %s for the file name. It starts with a line break, so it reads as
     * an extra line when placed into another HTML message. TOAST_AUTENTICACAO_MENSAGEM has a
     * second %s right after the sentence naming the user, where a fragment like this fits.
     */
    public static final String TOAST_AUTENTICACAO_MENSAGEM_FICHEIRO = "<br/>Ficheiro: <b><font color='red'>%s</font></b>";
    /**
     * Texto do botão de abertura do portal na notificação de autenticação.
     */
    public static final String TOAST_AUTENTICACAO_BTN_ABRIR = "Abrir browser novamente";
    /**
     * Texto do botão para abertura da janela de ficheiros na notificação de autenticação.
     */
    public static final String TOAST_AUTENTICACAO_BTN_FICHEIROS = "Abrir janela de ficheiros";
    /**
     * Texto do botão de fecho da notificação de autenticação.
     */
    public static final String TOAST_AUTENTICACAO_BTN_FECHAR = "Fechar";
    /**
     * Título da notificação de atenção geral.
     */
    public static final String TOAST_ATENCAO_TITULO = "AIRCtray precisa da sua atenção";
    /**
     * Mensagem da notificação de atenção geral.
     */
    public static final String TOAST_ATENCAO_MENSAGEM = "O AIRCtray encontrou alguns problemas relacionados com os ficheiros abertos anteriormente.<br/><br/>Consulte a janela de ficheiros e operações para mais detalhe.";
    /**
     * Texto do botão para abertura da janela de ficheiros na notificação de atenção.
     */
    public static final String TOAST_ATENCAO_BTN_FICHEIROS = "Abrir janela de ficheiros";
    /**
     * Texto do botão de fecho da notificação de atenção.
     */
    public static final String TOAST_ATENCAO_BTN_FECHAR = "Fechar";
    
    
    //Cores dos botões da aplicação
    /**
     * Cor principal dos botões de ação.
     */
    public static final Color COR_BOTAO_PRIMARIO = new Color(0x00, 0x66, 0xCC);
    /**
     * Cor de fundo do botão em estado normal.
     */
    public static final Color COR_BOTAO_FUNDO_NORMAL = new Color(0xEB, 0xF4, 0xFF);
    /**
     * Cor do texto do botão em estado normal.
     */
    public static final Color COR_BOTAO_TEXTO_NORMAL = new Color(0x00, 0x66, 0xCC);
    /**
     * Cor de fundo do botão em estado hover.
     */
    public static final Color COR_BOTAO_FUNDO_HOVER  = new Color(0x00, 0x66, 0xCC);
    /**
     * Cor do texto do botão em estado hover.
     */
    public static final Color COR_BOTAO_TEXTO_HOVER  = Color.WHITE;

    /**
     * Espessura do contorno dos botões secundários.
     */
    public static final float  ESPESSURA_BORDA_BOTAO  = 1.2f;
}
