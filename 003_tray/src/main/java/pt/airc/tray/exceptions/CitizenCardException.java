package pt.airc.tray.exceptions;

import java.util.ResourceBundle;

public class CitizenCardException
	extends Exception
{

	private static final long serialVersionUID = 1L;

	// Prefixo existente nas mensagens de erro que antecede o código de erro.
	private static final String PTEID_ERROR_PREFIX = "Error code : ";
	private static final int PTEID_ERROR_PREFIX_LENGTH = PTEID_ERROR_PREFIX.length( );

	public CitizenCardException( )
	{}

	public CitizenCardException( String message )
	{
		super( message );
	}

	public CitizenCardException( String message, Throwable cause )
	{
		super( message,cause );
	}

	public CitizenCardException( int status )
	{
		this( "ErroCC",status );
	}

	public CitizenCardException( String type, int status )
	{
		// The key is built as type + "." + status, for example "ErroCC.5". A missing bundle or key
		// throws MissingResourceException from the constructor.
		this( ResourceBundle.getBundle( "messages" ).getString( type + "." + status ) );
	}

	public CitizenCardException( Throwable cause )
	{
		super( cause );
	}

	/**
	 * Traduz a mensagem de erro do PTEID.
	 */
	private static String translatePTEIDMessage( String msg )
	{
		try
		{
			// procurar a tradução do código de erro no messages.properties
			ResourceBundle bundle = ResourceBundle.getBundle( "messages" );
			// Only NumberFormatException falls back to the raw text. A number with no matching key
			// throws MissingResourceException.
			return bundle.getString( "ErroCC." + CitizenCardException.getErrorNumberFromMessage( msg ) );
		}
		catch( NumberFormatException e )
		{
			// Retornar a mensagem se não tiver código de erro
			return msg;
		}
	}

	/**
	 * This returns the message unchanged, with no translation.
	 */
	@Override
	public String getLocalizedMessage( )
	{
		return getMessage( );
	}

	/**
	 * @throws java.lang.NumberFormatException Quando n existe código de erro na
	 * mensagem
	 */
	private static int getErrorNumberFromMessage( String message )
		throws NumberFormatException
	{
		// Everything after the prefix is parsed. For example, "Falha. Error code : 1104" gives
		// 1104. Without the prefix, the whole trimmed message must be an integer, for example " 42
		// " gives 42. Anything else throws NumberFormatException, and a null message throws
		// NullPointerException.
		int pos = message.indexOf( PTEID_ERROR_PREFIX );

		if( pos >= 0 )
		{
			// desprezar o prefixo
			message = message.substring( pos + PTEID_ERROR_PREFIX_LENGTH );
		}

		message = message.trim( );
		return Integer.parseInt( message );
	}

}
