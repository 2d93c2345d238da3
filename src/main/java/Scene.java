// A part of the level that is drawn or collided with: PathFinder's grid and TileMap's layers.
public interface Scene {
}
