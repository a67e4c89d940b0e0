/*
 * Plain holder of an index, icon id, name and Capa string.
 */
package u153.uth.uth210;

class MyItem {
	int Idx;
	int Icon;
	String Name;
	String Capa; 
	
	MyItem(int aIdx, int aIcon, String aName, String aCapa) {
		Idx = aIdx;
		Icon = aIcon;
		Name = aName;
		Capa = aCapa; 
	}
}
