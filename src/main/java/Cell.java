/**
 * The popup and soft-key widget of a scene, made with its kind (0 default, 1 settings, 2 pause).
 */
public class Cell {
}
