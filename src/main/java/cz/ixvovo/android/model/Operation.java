/*
 * Plain enum of nine operation names, whose order gives them ordinals 0 to 8.
 */
package cz.ixvovo.android.model;

public enum Operation {
	GetSeznamJednotek,
	GetAktualniPozice,
	GetVychoziVozidlo,
	GetPosledniTrasa,
	UpdatePosition,
	ChangedUnit,
	GetTrasy,
	ShowDialog,
	FindEnd
}
