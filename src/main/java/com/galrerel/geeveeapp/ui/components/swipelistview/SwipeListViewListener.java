package com.galrerel.geeveeapp.ui.components.swipelistview;

/**
 * Implementers must supply every callback, since none has a default body. onChangeSwipeMode is the
 * only one that returns a value: an int mode asked for a given position. The others are
 * notifications, so their effect depends entirely on the implementer.
 */
public interface SwipeListViewListener {
	/** Dispara cuando una vista está completamente cerrada. */
	 void onClosed(int position, boolean fromRight);
	/** Dispara cuando una vista está completamente abierta. */
	 void onOpened(int position, boolean toRight);
	/** Dispara cuando el usuario presiona la vista frontal. */
	 void onClickFrontView(int position);
	/** Dispara cuando el usuario presiona la vista trasera. */
	 void onClickBackView(int position);
	/** Lanzado cuando se descartan elementos de la lista. */
	 void onDismiss(int[] reverseSortedPositions);
	/**
	 * Lanzado cuando el usuario comienza a abrir una vista
	 * @param right Abierto hacia la derecha o la izquierda
	 */
	 void onStartOpen(int position, int action, boolean right);
	/**
	 * Lanzado cuando el usuario comienza a cerrar una vista
	 * @param right Cerrado desde la izquierda o la derecha
	 */
	 void onStartClose(int position, boolean right);
	/**
	 * Dispara cuando se consulta el modo de swiping (derecha, izquierda, menú)
	 */
	 int onChangeSwipeMode(int position);
	/**
	 * Dispara cuando el usuario hace el movimiento de swiping de la vista
	 */
	 void onMove(int position, float x);
	/**
	 * Lanzado cuando empieza la selección de elementos
	 */
	 void onChoiceStarted();
	/**
	 * Lanzado cuando termina la selección de elementos
	 */
	 void onChoiceEnded();
	/**
	 * Lanzado cuando el usuario está seleccionando
	 * @param selected Si el elemento queda seleccionado
	 */
	 void onChoiceChanged(int position, boolean selected);
	/**
	 * Lanzado cuando la lista cambia
	 */
	 void onListChanged();
	
	/**
	 * Lanzado cuando se llega al primer elemento de la lista
	 */
	 void onFirstListItem();
	 
	/**
	 * Lanzado cuando se llega al último elemento de la lista
	 */
	 void onLastListItem();
}
