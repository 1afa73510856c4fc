/*
 * Implements selective updates on top of Spring Data's standard JPA repository. It finds the
 * entity's @Id field by reflection, loads the stored row through the shared EntityManager, copies
 * each non-null instance field of the given object onto that row, and merges it. partUpdate
 * ignores its id argument and delegates to the same path.
 */
package com.dev.framework.jpa.customRepository;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.persistence.EntityManager;
import javax.persistence.Id;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class FrameworkRepositoryimpl<T,ID extends Serializable> extends SimpleJpaRepository<T, Serializable> implements
		FrameworkRepository<T, Serializable> {

	private final EntityManager entityManager;

	public FrameworkRepositoryimpl(JpaEntityInformation<T, ?> entityInformation, EntityManager em) {
		super(entityInformation, em);
		this.entityManager = em;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void updateSelective(T entity) {
		try {
			Serializable id = null;
			// Only fields declared on the entity's own class are read, so inherited fields are
			// neither used as the id nor copied.
			Field[] entityFields = entity.getClass().getDeclaredFields();
			for (int i = 0, len = entityFields.length; i < len; i++) {
				if (!Modifier.isStatic(entityFields[i].getModifiers())) {
					Id annoId = entityFields[i].getAnnotation(Id.class);
					if (annoId != null) {
						entityFields[i].setAccessible(true);
						id = (Serializable) entityFields[i].get(entity);
						break;
					}
				}
			}
			// Returns without saving when no declared instance field carries @Id or its value is
			// null.
			if (id == null) {
				return;
			}
			Object dbEntity = entityManager.find(entity.getClass(), id);
			// No stored row for the id: nothing to copy onto, so the database is left untouched.
			if (dbEntity == null) {
				return;
			}
			// index is incremented in both branches, so it always equals the loop position and
			// entityFields[index] is the current field.
			int index = 0;
			for (Field field : entityFields) {
				if (Modifier.isStatic(field.getModifiers())) {
					index++;
				} else {
					field.setAccessible(true);
					Object updateValue = field.get(entity);
					// Null values are skipped, so this method cannot set a column to null.
					if (updateValue != null) {
						entityFields[index].setAccessible(true);
						entityFields[index].set(dbEntity, updateValue);
					}
					index++;
				}
			}
			entityManager.merge(dbEntity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void partUpdate(Serializable id, T entity) throws Exception {
		updateSelective(entity);
	}

}
