package pt.airc.tray.models;

import java.io.Serializable;

/**
 * Classe base dos ficheiros acompanhados pela aplicação.
 * Contém os atributos de runtime e persistência partilhados,
 * permitindo que os vários tipos de ficheiro sejam usados de forma
 * uniforme.
 */
public abstract class AIRCBaseFile implements Serializable
{

	private String login;
	private int origem;

	// ── Estado de runtime ─────────────────────────────────────────────────
	private int errorCount;
	private boolean renewSessionAttempted;
	private boolean newSessionAttempted;
	private boolean isInError;
	private boolean documentoForaDePosse;
	private boolean browserAutenticacaoAberto;

	// Indica se o aviso de autenticação já foi mostrado.
	private boolean avisoAutenticacaoSuprimido;
	/**
	 * A value of 0 means the open time was never set, and needsRecovery() then skips the age
	 * check.
	 */
	private long openedSince;

	// Conta falhas COM consecutivas.
	private int comFailures;
	public static final long UNLOCK_DEBOUNCE_MS = 1_000L;
	public static final int COM_FAILURES_MAX = 20;
	// TIMEOUT_ZOMBIE_MS: sessões abertas há mais de 24h
	public static final long TIMEOUT_ZOMBIE_MS = 24 * 60 * 60 * 1_000L;

	// Timestamp em que o documento foi detectado como desbloqueado.
	private long firstUnlockedTime;

	/**
	 * This class only ever increments this counter and never resets it.
	 */
	private int missingFileCount;		// contador de ficheiro em falta

	// Timestamp (ms) da última tentativa de checkin.
	private long lastCheckinAttemptTime;

	// URL de callback de recuperação de sessão expirada (opcional).
	private String urlAuthCallback;

	// ── Campos que cada subclasse deve expor ──────────────────────────────
	/**
	 * Identificador único do ficheiro.
	 */
	public abstract String getEcmsi( );

	public abstract void setEcmsi( String ecmsi );

	/**
	 * Host do servidor.
	 */
	public abstract String getHost( );

	/**
	 * Base path da URL do portal.
	 */
	public abstract String getContextPath( );

	/**
	 * Nome do ficheiro para exibição em diálogos e prompts.
	 */
	public abstract String getNomeParaExibicao( );

	// ── Getters / Setters ─────────────────────────────────────────────────

	public String getLogin( )
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public int getOrigem( )
	{
		return origem;
	}

	public void setOrigem( int origem )
	{
		this.origem = origem;
	}

	public int getErrorCount( )
	{
		return errorCount;
	}

	public void setErrorCount( int errorCount )
	{
		this.errorCount = errorCount;
	}

	public boolean isRenewSessionAttempted( )
	{
		return renewSessionAttempted;
	}

	public void setRenewSessionAttempted( boolean renewSessionAttempted )
	{
		this.renewSessionAttempted = renewSessionAttempted;
	}

	public boolean isNewSessionAttempted( )
	{
		return newSessionAttempted;
	}

	public void setNewSessionAttempted( boolean newSessionAttempted )
	{
		this.newSessionAttempted = newSessionAttempted;
	}

	public boolean isInError( )
	{
		return isInError;
	}

	public void setInError( boolean isInError )
	{
		this.isInError = isInError;
	}

	public boolean isDocumentoForaDePosse( )
	{
		return documentoForaDePosse;
	}

	public void setDocumentoForaDePosse( boolean documentoForaDePosse )
	{
		this.documentoForaDePosse = documentoForaDePosse;
	}

	/**
	 * Indica se já existe um browser de autenticação aberto para este ficheiro.
	 */
	public boolean isBrowserAutenticacaoAberto( )
	{
		return browserAutenticacaoAberto;
	}

	public void setBrowserAutenticacaoAberto( boolean browserAutenticacaoAberto )
	{
		this.browserAutenticacaoAberto = browserAutenticacaoAberto;
	}

	public boolean isAvisoAutenticacaoSuprimido( )
	{
		return avisoAutenticacaoSuprimido;
	}

	public void setAvisoAutenticacaoSuprimido( boolean avisoAutenticacaoSuprimido )
	{
		this.avisoAutenticacaoSuprimido = avisoAutenticacaoSuprimido;
	}

	public long getOpenedSince( )
	{
		return openedSince;
	}

	public void setOpenedSince( long openedSince )
	{
		this.openedSince = openedSince;
	}

	public int getComFailures( )
	{
		return comFailures;
	}

	/**
	 * The counter only returns to zero through resetComFailures().
	 */
	public void incrementComFailures( )
	{
		this.comFailures++;
	}

	public void resetComFailures( )
	{
		this.comFailures = 0;
	}

	public long getFirstUnlockedTime( )
	{
		return firstUnlockedTime;
	}

	public void setFirstUnlockedTime( long firstUnlockedTime )
	{
		this.firstUnlockedTime = firstUnlockedTime;
	}

	public int getMissingFileCount( )
	{
		return missingFileCount;
	}

	public void incrementMissingFileCount( )
	{
		this.missingFileCount++;
	}

	public long getLastCheckinAttemptTime( )
	{
		return lastCheckinAttemptTime;
	}

	public void setLastCheckinAttemptTime( long ms )
	{
		this.lastCheckinAttemptTime = ms;
	}

	/**
	 * URL de callback de recuperação de sessão.
	 * Pode ser null ou vazio.
	 */
	public String getUrlAuthCallback( )
	{
		return urlAuthCallback;
	}

	public void setUrlAuthCallback( String urlAuthCallback )
	{
		this.urlAuthCallback = urlAuthCallback;
	}

	/**
	 * Indica se o documento precisa de recuperacao: ja falhou pelo menos
	 * uma vez (comFailures >= 1) ou esta aberto ha mais de
	 * TIMEOUT_ZOMBIE_MS.
	 */
	public boolean needsRecovery( )
	{
		// A single COM failure is enough here. COM_FAILURES_MAX plays no part in this test.
		boolean comZombie = comFailures >= 1;
		// Age is measured against the system clock in ms. For example, a document opened 25h ago
		// has 90,000,000 > 86,400,000, so it needs recovery. Moving the clock back can make the
		// age negative, and then this test is never true.
		boolean timeoutZombie =
				openedSince > 0 && System.currentTimeMillis( ) - openedSince > TIMEOUT_ZOMBIE_MS;
		return comZombie || timeoutZombie;
	}

}
