package pt.airc.tray.update;

/**
 * Indica que a versão da aplicação está desatualizada e que existe um instalador disponível.
 */
public class UpdateRequiredException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String updateUrl;

    public UpdateRequiredException(String updateUrl) {
        super("Versão desatualizada - instalador disponível em: " + updateUrl);
        this.updateUrl = updateUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
