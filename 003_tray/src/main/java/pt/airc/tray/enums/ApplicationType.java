package pt.airc.tray.enums;

/**
 * Determina o tipo de aplicação associada ao documento
 */
public enum ApplicationType
{

	WORD, EXCEL, OPENOFFICE,
	/**
	 * NONE is used when no application type applies.
	 */
	NONE

}
