/*
 * Substituto (stand-in) do servidor de documentos a que o AIRCtray se liga: os servlets
 * AIRCtray[.asp], MyDocFileServer, MyNetFileServer[.asp], MyDocAircTray, AIRCtrayOperation e
 * AuthRequest, num pequeno servidor HTTP do JDK (com.sun.net.httpserver) que guarda e serve
 * documentos a sério numa pasta. Não é o servidor real.
 */
package pt.airc.stubs.docserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Servidor de documentos substituto. URLs: {@code <host>/<contextPath>/<servlet>?<parâmetros>}.
 * <p>
 * Guarda na pasta que recebe o conteúdo de cada documento ({@code documentos/<anxid>/<nome>}),
 * dos certificados de movimento ({@code certificados/<movid>/<nome>}), dos ficheiros gerados
 * ({@code gerados/<n>/<nome>}) e dos modelos ODT ({@code modelos/<numform>/<nome>}), e o estado
 * (utilizadores, sessões, documentos) em {@code estado.properties}, relido ao construir.
 * <p>
 * API para testes e para o {@link #main}:
 * <ul>
 * <li>{@link #iniciar(int)}, {@link #parar()}, {@link #getHost()}, {@link #getContextPath()}</li>
 * <li>sessões: {@link #novaSessao(String)}, {@link #expirarSessao(String)},
 * {@link #recusarRenovacao(boolean)}, {@link #duracaoSessao(long)}</li>
 * <li>documentos: {@link #novoDocumento(String, String, byte[], String)}, {@link #conteudo(String)},
 * {@link #assinado(String)}, {@link #reservado(String)}, {@link #retirarPosse(String)} (410),
 * {@link #proibir(String)} (403)</li>
 * <li>certificados de movimento (MyDocAircTray acc=1/2):
 * {@link #novoCertificadoMovimento(String, String, byte[])} devolve o caminho enviado em
 * ch-x-airc-filepath; {@link #certificadoMovimento(String)} lê o conteúdo atual (o carregado)</li>
 * <li>ficheiros gerados (MyDocAircTray acc=3/4), pelo pathrelatorio do dadosjson:
 * {@link #novoFicheiroGerado(String, byte[])}, {@link #ficheiroGerado(String)}</li>
 * <li>modelos ODT (AIRCtrayOperation acc=1/2): {@link #novoModeloFormOdt(String, String, byte[])}
 * devolve o caminho enviado em ch-x-airc-filepath; {@link #modeloFormOdt(String)}</li>
 * <li>atualização: {@link #exigirVersao(String, String, byte[])} (426 + updateUrl, servido em
 * {@code <contextPath>/AIRCtray/<nomeInstalador>})</li>
 * <li>{@link #pedidos()}: os pedidos recebidos, "MÉTODO servlet?query"</li>
 * </ul>
 */
public class ServidorDocumentos {

	private static final String SESSAO_EXPIRADA = "{\"error\":\"SESSION_EXPIRED\"}";

	/** Documento guardado, na posse de um utilizador */
	private static class Documento {
		String nome, login, acesso;
		boolean posse = true, proibido, assinado, reservado;
	}

	/** Sessão emitida (ecmsi) */
	private static class Sessao {
		String login;
		long expiraEm; // 0 = sem limite de tempo
		boolean expirada;
	}

	private final Path pasta;
	private final String contextPath = "airc";
	private final Map<String, Sessao> sessoes = new HashMap<>();
	private final Map<String, Documento> documentos = new LinkedHashMap<>();
	private final List<String> pedidos = Collections.synchronizedList(new ArrayList<>());
	private long duracaoSessaoMs;
	private boolean renovacaoRecusada;
	private int proximoAnxid = 1001;
	private String versaoMinima, nomeInstalador;
	private HttpServer servidor;
	private ExecutorService executor;

	public ServidorDocumentos(Path pasta) {
		this.pasta = pasta;
		try {
			Files.createDirectories(pasta);
			carregarEstado();
		} catch (IOException e) {
			throw new IllegalStateException("Pasta do servidor inválida: " + pasta, e);
		}
	}

	public int iniciar(int porta) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
		servidor.createContext("/" + contextPath + "/", this::tratar);
		executor = Executors.newCachedThreadPool();
		servidor.setExecutor(executor);
		servidor.start();
		return servidor.getAddress().getPort();
	}

	public void parar() {
		if (servidor != null) servidor.stop(0);
		if (executor != null) executor.shutdownNow();
	}

	public String getHost() {
		return "http://localhost:" + servidor.getAddress().getPort();
	}

	public String getContextPath() {
		return contextPath;
	}

	// ---------------------------------------------------------------- sessões

	public String novaSessao(String login) {
		return novaSessao(login, UUID.randomUUID().toString().replace("-", ""));
	}

	private synchronized String novaSessao(String login, String ecmsi) {
		Sessao s = new Sessao();
		s.login = login;
		s.expiraEm = duracaoSessaoMs > 0 ? System.currentTimeMillis() + duracaoSessaoMs : 0;
		sessoes.put(ecmsi, s);
		guardarEstado();
		return ecmsi;
	}

	public synchronized void expirarSessao(String ecmsi) {
		Sessao s = sessoes.get(ecmsi);
		if (s != null) s.expirada = true;
		guardarEstado();
	}

	public synchronized void recusarRenovacao(boolean recusar) {
		renovacaoRecusada = recusar;
	}

	/** Duração das sessões novas em milissegundos (0 = sem limite). */
	public synchronized void duracaoSessao(long ms) {
		duracaoSessaoMs = ms;
	}

	/** Login da sessão válida, ou null (desconhecida ou expirada). */
	private synchronized String loginDaSessao(String ecmsi) {
		Sessao s = ecmsi == null ? null : sessoes.get(ecmsi);
		if (s == null || s.expirada) return null;
		if (s.expiraEm > 0 && System.currentTimeMillis() > s.expiraEm) {
			s.expirada = true;
			return null;
		}
		return s.login;
	}

	// ------------------------------------------------------------- documentos

	public synchronized String novoDocumento(String login, String nomeFicheiro, byte[] conteudo, String acesso) {
		String anxid = String.valueOf(proximoAnxid++);
		Documento d = new Documento();
		d.nome = nomeFicheiro;
		d.login = login;
		d.acesso = acesso;
		documentos.put(anxid, d);
		escrever(ficheiroDocumento(anxid, d), conteudo);
		guardarEstado();
		return anxid;
	}

	public synchronized byte[] conteudo(String anxid) {
		return ler(ficheiroDocumento(anxid, documento(anxid)));
	}

	public synchronized boolean assinado(String anxid) {
		return documento(anxid).assinado;
	}

	/** true entre o checkout (acc=1) e o checkin (acc=2) do documento. */
	public synchronized boolean reservado(String anxid) {
		return documento(anxid).reservado;
	}

	public synchronized void retirarPosse(String anxid) {
		documento(anxid).posse = false;
		guardarEstado();
	}

	public synchronized void proibir(String anxid) {
		documento(anxid).proibido = true;
		guardarEstado();
	}

	private Documento documento(String anxid) {
		Documento d = documentos.get(anxid);
		if (d == null) throw new IllegalArgumentException("Documento desconhecido: " + anxid);
		return d;
	}

	private Path ficheiroDocumento(String anxid, Documento d) {
		return pasta.resolve("documentos").resolve(anxid).resolve(d.nome);
	}

	// -------------------------------- certificados, ficheiros gerados, modelos

	public synchronized String novoCertificadoMovimento(String movid, String nomeFicheiro, byte[] conteudo) {
		return guardarEm(pasta.resolve("certificados").resolve(nomeSeguro(movid)), nomeFicheiro, conteudo);
	}

	public synchronized byte[] certificadoMovimento(String movid) {
		return lerUnico(pasta.resolve("certificados").resolve(nomeSeguro(movid)));
	}

	public synchronized void novoFicheiroGerado(String pathRelatorio, byte[] conteudo) {
		escrever(pasta.resolve("gerados").resolve(nomeSeguro(pathRelatorio)), conteudo);
	}

	public synchronized byte[] ficheiroGerado(String pathRelatorio) {
		return ler(pasta.resolve("gerados").resolve(nomeSeguro(pathRelatorio)));
	}

	public synchronized String novoModeloFormOdt(String numForm, String nomeFicheiro, byte[] conteudo) {
		return guardarEm(pasta.resolve("modelos").resolve(nomeSeguro(numForm)), nomeFicheiro, conteudo);
	}

	public synchronized byte[] modeloFormOdt(String numForm) {
		return lerUnico(pasta.resolve("modelos").resolve(nomeSeguro(numForm)));
	}

	public synchronized void exigirVersao(String versaoMinima, String nomeInstalador, byte[] instalador) {
		this.versaoMinima = versaoMinima;
		this.nomeInstalador = nomeInstalador;
		escrever(pasta.resolve("instalador").resolve(nomeInstalador), instalador);
	}

	public List<String> pedidos() {
		synchronized (pedidos) {
			return new ArrayList<>(pedidos);
		}
	}

	// ---------------------------------------------------------------- pedidos

	private void tratar(HttpExchange ex) throws IOException {
		try {
			String caminho = ex.getRequestURI().getPath().substring(contextPath.length() + 2);
			String query = ex.getRequestURI().getRawQuery();
			pedidos.add(ex.getRequestMethod() + " " + caminho + (query != null ? "?" + query : ""));
			Map<String, String> p = parametros(query);
			if (caminho.startsWith("AIRCtray/")) {
				instalador(ex, caminho.substring("AIRCtray/".length()));
			} else if (caminho.equals("AIRCtray") || caminho.equals("AIRCtray.asp")) {
				autenticacao(ex, p);
			} else if (caminho.equals("MyDocFileServer") || caminho.equals("MyNetFileServer")
					|| caminho.equals("MyNetFileServer.asp")) {
				servidorFicheiros(ex, p);
			} else if (caminho.equals("MyDocAircTray")) {
				docAircTray(ex, p);
			} else if (caminho.equals("AIRCtrayOperation")) {
				operacao(ex, p);
			} else if (caminho.equals("AuthRequest")) {
				pedidoAutenticacao(ex, p);
			} else {
				responder(ex, 404, "Servlet desconhecido: " + caminho);
			}
		} catch (Exception e) {
			responder(ex, 500, "<html><body><p>Erro interno</p><p>" + e + "</p></body></html>");
		} finally {
			ex.close();
		}
	}

	/** AIRCtray[.asp]?acc=2&ecmsi=E[&airctray_version=V] */
	private void autenticacao(HttpExchange ex, Map<String, String> p) throws IOException {
		String login = loginDaSessao(p.get("ecmsi"));
		String versao = p.get("airctray_version");
		if (login == null) {
			responderJson(ex, 401, SESSAO_EXPIRADA);
		} else if (versao != null && versaoMinima != null && compararVersoes(versao, versaoMinima) < 0) {
			responderJson(ex, 426, "{\"updateUrl\":\"" + getHost() + "/" + contextPath + "/AIRCtray/" + nomeInstalador + "\"}");
		} else {
			ex.getResponseHeaders().add("X-AIRC-USERNAME", login);
			responder(ex, 200, "OK");
		}
	}

	private void instalador(HttpExchange ex, String nome) throws IOException {
		Path f = pasta.resolve("instalador").resolve(nomeSeguro(nome));
		if (!Files.isRegularFile(f)) {
			responder(ex, 404, "Instalador inexistente");
			return;
		}
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		responder(ex, 200, Files.readAllBytes(f));
	}

	/** MyDocFileServer, MyNetFileServer, MyNetFileServer.asp: acc=1 checkout, 2 checkin, 4 renovar */
	private void servidorFicheiros(HttpExchange ex, Map<String, String> p) throws IOException {
		String acc = p.get("acc");
		if ("4".equals(acc)) {
			renovar(ex, p);
			return;
		}
		String login = loginDaSessao(p.get("ecmsi"));
		if (login == null) {
			responderJson(ex, 401, SESSAO_EXPIRADA);
			return;
		}
		// Na assinatura múltipla (MULTISIGN) os documentos partilham o anxid e o ch_sgdid_at de cada um nomeia-o
		String anxid = documentos.containsKey(p.get("ch_sgdid_at")) ? p.get("ch_sgdid_at") : p.get("anxid");
		synchronized (this) {
			Documento d = documentos.get(anxid);
			if (d == null) {
				responder(ex, 404, "Documento inexistente: " + anxid);
			} else if (d.proibido || !d.login.equals(login)) {
				responder(ex, 403, "Sem permissão");
			} else if (!d.posse) {
				responder(ex, 410, "Documento já não está na posse do utilizador");
			} else if ("1".equals(acc)) {
				d.reservado = true;
				guardarEstado();
				Path f = ficheiroDocumento(anxid, d);
				ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + d.nome + "\"");
				ex.getResponseHeaders().add("X-AIRC-ACCESSTYPE", d.acesso);
				ex.getResponseHeaders().add("X-AIRC-USERNAME", login);
				ex.getResponseHeaders().add("x-airc-filepath", f.toAbsolutePath().toString());
				responder(ex, 200, Files.readAllBytes(f));
			} else if ("2".equals(acc)) {
				if ("true".equals(p.get("upload"))) {
					if (!"W".equalsIgnoreCase(d.acesso)) {
						responder(ex, 403, "Documento só de leitura");
						return;
					}
					byte[] novo = parteFicheiro(ex);
					if (novo == null) {
						responder(ex, 400, "Falta a parte file[0]");
						return;
					}
					escrever(ficheiroDocumento(anxid, d), novo);
					if ("true".equals(p.get("marcadocumentoassinado"))) d.assinado = true;
				}
				d.reservado = false;
				guardarEstado();
				responder(ex, 200, "OK");
			} else {
				responder(ex, 400, "acc inválido: " + acc);
			}
		}
	}

	/** acc=4&airctray_login=L&ecmsi=E: uma sessão (mesmo expirada) desse login dá lugar a uma nova */
	private void renovar(HttpExchange ex, Map<String, String> p) throws IOException {
		String login = p.get("airctray_login");
		String novo = null;
		synchronized (this) {
			Sessao s = sessoes.get(p.get("ecmsi"));
			if (!renovacaoRecusada && s != null && s.login.equals(login)) {
				sessoes.remove(p.get("ecmsi"));
				novo = novaSessao(login);
			}
		}
		if (novo == null) responderJson(ex, 401, SESSAO_EXPIRADA);
		else responderJson(ex, 200, "{\"ecmsi\":\"" + novo + "\"}");
	}

	/** MyDocAircTray: acc=1/2 certificado do movimento, acc=3/4 ficheiro gerado */
	private void docAircTray(HttpExchange ex, Map<String, String> p) throws IOException {
		String login = loginDaSessao(p.get("ecmsi"));
		if (login == null) {
			responderJson(ex, 401, SESSAO_EXPIRADA);
			return;
		}
		ex.getResponseHeaders().add("X-AIRC-USERNAME", login);
		String acc = p.get("acc");
		if ("1".equals(acc)) {
			enviarUnico(ex, pasta.resolve("certificados").resolve(nomeSeguro(p.get("movid"))));
		} else if ("3".equals(acc)) {
			String pathRelatorio = campoJson(p.get("dadosjson"), "pathrelatorio");
			Path f = pathRelatorio == null ? null : pasta.resolve("gerados").resolve(nomeSeguro(pathRelatorio));
			if (f == null || !Files.isRegularFile(f)) {
				responder(ex, 404, "Ficheiro gerado inexistente: " + pathRelatorio);
				return;
			}
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\""
					+ campoJson(p.get("dadosjson"), "nomeficheiro") + "\"");
			responder(ex, 200, Files.readAllBytes(f));
		} else if ("2".equals(acc)) {
			carregar(ex, Paths.get(String.valueOf(p.get("chfullpathcertificadogd"))));
		} else if ("4".equals(acc)) {
			carregar(ex, pasta.resolve("gerados").resolve(nomeSeguro(p.get("chfullpathcertificadogd"))));
		} else {
			responder(ex, 400, "acc inválido: " + acc);
		}
	}

	/** AIRCtrayOperation: acc=1 download do modelo ODT, acc=2 gravação (upload=true|false) */
	private void operacao(HttpExchange ex, Map<String, String> p) throws IOException {
		String login = loginDaSessao(p.get("ecmsi"));
		if (login == null) {
			responderJson(ex, 401, SESSAO_EXPIRADA);
			return;
		}
		ex.getResponseHeaders().add("X-AIRC-USERNAME", login);
		if ("1".equals(p.get("acc"))) {
			enviarUnico(ex, pasta.resolve("modelos").resolve(nomeSeguro(p.get("ch_numform"))));
		} else if ("2".equals(p.get("acc"))) {
			if ("true".equals(p.get("upload"))) carregar(ex, Paths.get(String.valueOf(p.get("chxaircfilepath"))));
			else responder(ex, 200, "OK");
		} else {
			responder(ex, 400, "acc inválido: " + p.get("acc"));
		}
	}

	/** Página de autenticação; com entrar=1 emite uma sessão nova e volta ao urlAuthCallback */
	private void pedidoAutenticacao(HttpExchange ex, Map<String, String> p) throws IOException {
		String username = descodificar(p.get("username")), callback = descodificar(p.get("urlAuthCallback"));
		String html;
		if ("1".equals(p.get("entrar")) && username != null) {
			String ecmsi = novaSessao(username);
			html = "<p>Sessão iniciada para <b>" + username + "</b>. ecmsi: <code>" + ecmsi + "</code></p>"
					+ (callback != null ? "<p><a href=\"" + callback + (callback.contains("?") ? "&" : "?")
							+ "ecmsi=" + ecmsi + "\">Voltar à aplicação</a></p>" : "");
		} else {
			html = "<form method=\"get\"><p>Utilizador: <input name=\"username\" value=\""
					+ (username != null ? username : "") + "\"/></p>"
					+ (callback != null ? "<input type=\"hidden\" name=\"urlAuthCallback\" value=\"" + callback + "\"/>" : "")
					+ "<input type=\"hidden\" name=\"entrar\" value=\"1\"/><button>Entrar</button></form>";
		}
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		responder(ex, 200, "<html><head><title>Autenticação</title></head><body><h3>Autenticação</h3>"
				+ html + "</body></html>");
	}

	/** Envia o único ficheiro da pasta com Content-Disposition e ch-x-airc-filepath. */
	private void enviarUnico(HttpExchange ex, Path dir) throws IOException {
		Path f = unico(dir);
		if (f == null) {
			responder(ex, 404, "Inexistente");
			return;
		}
		ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.getFileName() + "\"");
		ex.getResponseHeaders().add("ch-x-airc-filepath", f.toAbsolutePath().toString());
		responder(ex, 200, Files.readAllBytes(f));
	}

	/** Guarda file[0] no caminho que o servidor deu antes (só dentro da pasta do servidor). */
	private void carregar(HttpExchange ex, Path destino) throws IOException {
		destino = destino.toAbsolutePath().normalize();
		if (!destino.startsWith(pasta.toAbsolutePath().normalize()) || !Files.isRegularFile(destino)) {
			responder(ex, 403, "Caminho desconhecido: " + destino);
			return;
		}
		byte[] novo = parteFicheiro(ex);
		if (novo == null) {
			responder(ex, 400, "Falta a parte file[0]");
			return;
		}
		synchronized (this) {
			escrever(destino, novo);
		}
		responder(ex, 200, "OK");
	}

	// -------------------------------------------------------------- auxiliares

	/** O conteúdo da parte name="file[0]" de um POST multipart/form-data, ou null. */
	static byte[] parteFicheiro(HttpExchange ex) throws IOException {
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo == null || !tipo.contains("boundary=")) return null;
		String boundary = tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "").trim();
		byte[] corpo = ex.getRequestBody().readAllBytes();
		byte[] separador = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] fimCabecalho = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int i = indice(corpo, separador, 0);
		while (i >= 0) {
			int inicioCab = i + separador.length;
			int fimCab = indice(corpo, fimCabecalho, inicioCab);
			if (fimCab < 0) return null;
			String cabecalhos = new String(corpo, inicioCab, fimCab - inicioCab, StandardCharsets.ISO_8859_1);
			int inicio = fimCab + 4;
			int seguinte = indice(corpo, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), inicio);
			if (seguinte < 0) return null;
			if (cabecalhos.contains("name=\"file[0]\"")) {
				byte[] r = new byte[seguinte - inicio];
				System.arraycopy(corpo, inicio, r, 0, r.length);
				return r;
			}
			i = seguinte + 2;
		}
		return null;
	}

	private static int indice(byte[] a, byte[] b, int desde) {
		for (int i = desde; i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j]) j++;
			if (j == b.length) return i;
		}
		return -1;
	}

	/** Parâmetros da query tal como o AIRCtray os envia (sem codificação URL). */
	private static Map<String, String> parametros(String query) {
		Map<String, String> p = new HashMap<>();
		if (query == null) return p;
		for (String par : query.split("&")) {
			int i = par.indexOf('=');
			if (i > 0) p.put(par.substring(0, i), par.substring(i + 1));
		}
		return p;
	}

	private static String descodificar(String s) {
		return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Campo de texto do JSON em Base64 (dadosjson). */
	private static String campoJson(String base64, String campo) {
		if (base64 == null) return null;
		String json = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("\"" + campo + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\\", "\\").replace("\\/", "/") : null;
	}

	static int compararVersoes(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? numero(pa[i]) : 0, y = i < pb.length ? numero(pb[i]) : 0;
			if (x != y) return Integer.compare(x, y);
		}
		return 0;
	}

	private static int numero(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String nomeSeguro(String s) {
		return String.valueOf(s).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private String guardarEm(Path dir, String nome, byte[] conteudo) {
		try {
			if (Files.isDirectory(dir)) {
				try (var l = Files.list(dir)) {
					for (Path f : (Iterable<Path>) l::iterator) Files.delete(f);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Path f = dir.resolve(nome);
		escrever(f, conteudo);
		return f.toAbsolutePath().toString();
	}

	private static Path unico(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return null;
		try (var l = Files.list(dir)) {
			return l.findFirst().orElse(null);
		}
	}

	private static byte[] lerUnico(Path dir) {
		try {
			Path f = unico(dir);
			return f == null ? null : Files.readAllBytes(f);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] ler(Path f) {
		try {
			return Files.readAllBytes(f);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void escrever(Path f, byte[] conteudo) {
		try {
			Files.createDirectories(f.getParent());
			Files.write(f, conteudo);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void responder(HttpExchange ex, int codigo, String texto) throws IOException {
		responder(ex, codigo, texto.getBytes(StandardCharsets.UTF_8));
	}

	private static void responderJson(HttpExchange ex, int codigo, String json) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "application/json");
		responder(ex, codigo, json);
	}

	private static void responder(HttpExchange ex, int codigo, byte[] corpo) throws IOException {
		InputStream in = ex.getRequestBody();
		in.readAllBytes();
		ex.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(corpo);
		}
	}

	// ------------------------------------------------------------------ estado

	private Path ficheiroEstado() {
		return pasta.resolve("estado.properties");
	}

	private synchronized void guardarEstado() {
		Properties e = new Properties();
		e.setProperty("proximoAnxid", String.valueOf(proximoAnxid));
		sessoes.forEach((ecmsi, s) -> e.setProperty("sessao." + ecmsi, s.login + ";" + s.expiraEm + ";" + s.expirada));
		documentos.forEach((anxid, d) -> e.setProperty("documento." + anxid, String.join(";", d.nome, d.login,
				d.acesso, String.valueOf(d.posse), String.valueOf(d.proibido), String.valueOf(d.assinado),
				String.valueOf(d.reservado))));
		try (Writer w = Files.newBufferedWriter(ficheiroEstado(), StandardCharsets.UTF_8)) {
			e.store(w, "Estado do servidor de documentos substituto");
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private void carregarEstado() throws IOException {
		if (!Files.isRegularFile(ficheiroEstado())) return;
		Properties e = new Properties();
		try (Reader r = Files.newBufferedReader(ficheiroEstado(), StandardCharsets.UTF_8)) {
			e.load(r);
		}
		proximoAnxid = Integer.parseInt(e.getProperty("proximoAnxid", "1001"));
		for (String k : e.stringPropertyNames()) {
			String[] v = e.getProperty(k).split(";");
			if (k.startsWith("sessao.")) {
				Sessao s = new Sessao();
				s.login = v[0];
				s.expiraEm = Long.parseLong(v[1]);
				s.expirada = Boolean.parseBoolean(v[2]);
				sessoes.put(k.substring(7), s);
			} else if (k.startsWith("documento.")) {
				Documento d = new Documento();
				d.nome = v[0];
				d.login = v[1];
				d.acesso = v[2];
				d.posse = Boolean.parseBoolean(v[3]);
				d.proibido = Boolean.parseBoolean(v[4]);
				d.assinado = Boolean.parseBoolean(v[5]);
				d.reservado = Boolean.parseBoolean(v[6]);
				documentos.put(k.substring(10), d);
			}
		}
	}

	// -------------------------------------------------------------------- main

	/**
	 * Arranque pela linha de comandos: {@code ServidorDocumentos <pasta> <porta> [sementes.properties]}.
	 * O ficheiro de sementes (formato properties; caminhos relativos à pasta dele) pode ter:
	 * <pre>
	 * sessao.duracao.minutos=480
	 * utilizador.ana=ECMSI-ANA    (cria uma sessão para ana com esse ecmsi, ou outro se vazio)
	 * documento.ana.1=/caminho/Relatorio.txt;W   (copiado para o servidor numa pasta nova; acesso W ou R)
	 * versao.minima=26.01.00
	 * instalador=/caminho/AIRCtray_26_01_00.msi
	 * </pre>
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Uso: ServidorDocumentos <pasta> <porta> [sementes.properties]");
			System.exit(2);
		}
		ServidorDocumentos s = new ServidorDocumentos(Paths.get(args[0]));
		int porta = s.iniciar(Integer.parseInt(args[1]));
		System.out.println("Servidor de documentos (substituto) em http://localhost:" + porta + "/" + s.contextPath);
		if (args.length > 2) {
			Properties sementes = new Properties();
			Path base = Paths.get(args[2]).toAbsolutePath().getParent();
			try (Reader r = Files.newBufferedReader(Paths.get(args[2]), StandardCharsets.UTF_8)) {
				sementes.load(r);
			}
			s.duracaoSessao(Long.parseLong(sementes.getProperty("sessao.duracao.minutos", "0")) * 60000L);
			boolean pastaNova = s.documentos.isEmpty(); // os documentos só são semeados numa pasta nova
			List<String> chaves = new ArrayList<>(sementes.stringPropertyNames());
			Collections.sort(chaves);
			for (String k : chaves) {
				if (k.startsWith("utilizador.")) {
					String login = k.substring(11);
					String ecmsi = sementes.getProperty(k).trim();
					System.out.println("Utilizador " + login + ": ecmsi="
							+ (ecmsi.isEmpty() ? s.novaSessao(login) : s.novaSessao(login, ecmsi)));
				} else if (k.startsWith("documento.") && pastaNova) {
					String login = k.substring(10, k.lastIndexOf('.'));
					String[] v = sementes.getProperty(k).split(";");
					Path f = base.resolve(v[0]);
					s.novoDocumento(login, f.getFileName().toString(), Files.readAllBytes(f), v.length > 1 ? v[1] : "W");
				}
			}
			String versao = sementes.getProperty("versao.minima");
			if (versao != null) {
				Path inst = base.resolve(sementes.getProperty("instalador"));
				s.exigirVersao(versao, inst.getFileName().toString(), Files.readAllBytes(inst));
				System.out.println("Versão mínima " + versao + ", instalador " + inst.getFileName());
			}
		}
		new java.util.TreeMap<>(s.documentos).forEach((anxid, d) -> System.out.println("Documento anxid=" + anxid + ": " + d.nome + " de "
				+ d.login + " (" + d.acesso + (d.posse ? "" : ", fora de posse") + ")"));
		System.out.println("Comandos: retirarPosse <anxid> | proibir <anxid> | expirar <ecmsi> | sessao <login>"
				+ " | recusarRenovacao true|false | pedidos");
		java.io.BufferedReader consola = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		for (String linha; (linha = consola.readLine()) != null;) {
			String[] c = linha.trim().split("\\s+");
			try {
				switch (c[0]) {
				case "retirarPosse": s.retirarPosse(c[1]); break;
				case "proibir": s.proibir(c[1]); break;
				case "expirar": s.expirarSessao(c[1]); break;
				case "sessao": System.out.println("ecmsi=" + s.novaSessao(c[1])); break;
				case "recusarRenovacao": s.recusarRenovacao(Boolean.parseBoolean(c[1])); break;
				case "pedidos": s.pedidos().forEach(System.out::println); break;
				default: if (!c[0].isEmpty()) System.out.println("Comando desconhecido: " + c[0]);
				}
			} catch (RuntimeException e) {
				System.out.println("Erro: " + e.getMessage());
			}
		}
	}
}
