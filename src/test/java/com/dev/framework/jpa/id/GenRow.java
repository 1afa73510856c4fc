/*
 * A minimal JPA entity mapped to t_gen_row, whose id comes from the custom generator with
 * t_gen_row listed under identity_tables; the id test persists it on both databases and reads the
 * generated id back.
 */
package com.dev.framework.jpa.id;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A row whose id comes from AutoGenerator (table t_gen_row, sequence seq_t_gen_row). */
@Entity
@Table(name = "t_gen_row")
public class GenRow {

	@Id
	@GeneratedValue(generator = "auto")
	@GenericGenerator(name = "auto", strategy = "com.dev.framework.jpa.id.AutoGenerator", parameters = @Parameter(name = "identity_tables", value = "t_gen_row"))
	private Long id;

	private String name;

	public GenRow() {
	}

	public GenRow(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}
}
