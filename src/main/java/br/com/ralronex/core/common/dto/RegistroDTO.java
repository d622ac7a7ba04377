/*
 * Holds a module registration record and checks it against its stored hash. The check runs
 * EloCrypto.decifra on that hash and compares the result with a string rebuilt from the record's
 * own fields. The hashFormatOld flag picks which of two layouts is rebuilt, both in isValid and in
 * the public getCalculatedHash.
 */
package br.com.ralronex.core.common.dto;

import br.com.ralronex.core.crypto.EloCrypto;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.persistence.Column;

import lombok.Data;

@Data
public class RegistroDTO {
	private Long id;
	@Column(length = 2)
	private String modulo;
	private String nome;
	private LocalDate validade;
	private LocalDate dataLiberacao;
	@Column(length = 1)
	private String situacao;
	private Long entidade;
	private Long qtdEntidades;
	private String codigo;
	private String senha;
	@Column(length = 400)
	private String hash;
	/**
	 * When true, the hash is checked against the older layout, which also uses senha and
	 * dataLiberacao.
	 */
	private boolean hashFormatOld;
	
	/**
	 * Puts the month-first date, then modulo, nome and codigo, together with no separators; null
	 * strings become the text null, while a null validade throws.
	 */
	public static String getCalculatedHash(LocalDate validade, String modulo, String nome, String codigo) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/uuuu");
		StringBuilder builder = new StringBuilder();
		builder.append(validade.format(formatter)) // MM/dd/yyyy
				.append(modulo).append(nome).append(codigo);
		return builder.toString();
	}
	
	/**
	 * Starts with senha and uses ISO yyyy-MM-dd dates; codigo is accepted but never appended.
	 */
	public static String getCalculatedHashOld(LocalDate validade, LocalDate dataLiberacao, String modulo, String nome, String codigo,
			String senha) {
		StringBuilder builder = new StringBuilder();
		builder.append(senha)
				.append(validade.format(DateTimeFormatter.ISO_DATE))
				.append(dataLiberacao.format(DateTimeFormatter.ISO_DATE))
				.append(nome).append(modulo);
		return builder.toString();
	}
	
	public boolean isValid() {
		try {
			// A missing hash counts as invalid without calling decifra.
			if(this.hash == null) {
				return false;
			}
			if(this.hashFormatOld) {
				return this.getInternalCalculatedHashOld().equals(EloCrypto.decifra(this.hash));
			}
			return this.getInternalCalculatedHash().equals(EloCrypto.decifra(this.hash));
		}catch(Throwable ex) {
			throw ex;
		}		
	}
	
	private String getInternalCalculatedHashOld() {
		return getCalculatedHashOld(validade, dataLiberacao, modulo, nome, codigo, senha);
	}
	
	private String getInternalCalculatedHash() {
		return getCalculatedHash(validade, modulo, nome, codigo);
	}
	
	public static RegistroDTO newInstance() {
		return new RegistroDTO();
	}
	
	public String getCalculatedHash() {
		if(this.hashFormatOld) {
			return this.getInternalCalculatedHashOld();
		}
		return this.getInternalCalculatedHash();
	}
	
}
