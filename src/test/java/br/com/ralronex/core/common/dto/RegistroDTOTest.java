package br.com.ralronex.core.common.dto;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import org.junit.jupiter.api.Test;

class RegistroDTOTest {

	/**
	 * Day and month differ (5 and 3), so the expected hashes show which date format was used.
	 */
	static final LocalDate VAL = LocalDate.of(2025, 3, 5), LIB = LocalDate.of(2025, 1, 2);

	static RegistroDTO registro(boolean old) {
		RegistroDTO r = RegistroDTO.newInstance();
		r.setValidade(VAL);
		r.setDataLiberacao(LIB);
		r.setModulo("CP");
		r.setNome("N");
		r.setCodigo("X");
		r.setSenha("s");
		r.setHashFormatOld(old);
		return r;
	}

	/** Guards both hash layouts, static and chosen per hashFormatOld. */
	@Test
	void calculatedHashLayouts() {
		// The current layout is the validity as dd/MM/yyyy, then module, name and code. The
		// release date and password are left out.
		assertThat(registro(false).getCalculatedHash()).isEqualTo("03/05/2025CPNX").isEqualTo(RegistroDTO.getCalculatedHash(VAL, "CP", "N", "X"));
		// The old layout is the password, both dates as ISO, then name and module. The code is
		// left out.
		assertThat(registro(true).getCalculatedHash()).isEqualTo("s2025-03-052025-01-02NCP").isEqualTo(RegistroDTO.getCalculatedHashOld(VAL, LIB, "CP", "N", "X", "s"));
	}

	/** Guards that no record is valid, with a null hash or any hash (no key ships). */
	@Test
	void noRecordIsValid() {
		for (boolean old : new boolean[] { false, true }) {
			var r = registro(old);
			assertThat(r.isValid()).isFalse();
			// Even the hash the record computes for itself is rejected.
			r.setHash(r.getCalculatedHash());
			assertThat(r.isValid()).isFalse();
		}
	}
}
