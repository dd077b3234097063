/*
 * Pairs a fixed file path with a position text that can change and a current page number that
 * starts at 1; the position is first seeded from a previous value passed to the constructor.
 */
package pt.airc.tray.models;

public class DocumentoPosicao {

	private final String caminhoFicheiro;
	private String posicao;
	private int paginaAtual = 1;

	public DocumentoPosicao(String caminhoFicheiro, String posicaoAnterior) {

		this.caminhoFicheiro = caminhoFicheiro;
		this.posicao = posicaoAnterior;

	}
	
	public String getCaminhoFicheiro() {
		return caminhoFicheiro;
	}

	public String getPosicao() {
		return posicao;
	}

	public void setPosicao(String p) {
		this.posicao = p;
	}

	public int getPaginaAtual() {
		return paginaAtual;
	}

	public void setPaginaAtual(int p) {
		this.paginaAtual = p;
	}

}
