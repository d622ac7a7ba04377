/*
 * A Spring Data page holding content, its Pageable and the total count, adding no behaviour to
 * PageImpl.
 */
package br.com.ralronex.core.utils;

import java.util.List;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class EloPage<T> extends PageImpl<T> {

	private static final long serialVersionUID = 1L;

	public EloPage(List<T> content, Pageable pageable, long total) {
		super(content, pageable, total);
	}
}
