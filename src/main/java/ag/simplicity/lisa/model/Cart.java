/*
 * Keeps one cart for the whole process in a static list of CartItem objects, with add, remove,
 * lookup by product and color code, and a piece count summed from each item's own quantity.
 */
package ag.simplicity.lisa.model;

import java.util.ArrayList;
import java.util.List;

public class Cart {
	static List<CartItem>cartList = new ArrayList<CartItem>();
	
	public static int getSize(){
		return cartList.size();
	}
	
	public static void addItem(CartItem item){
		cartList.add(item);
	}
	
	public static void removeItem(CartItem item){
		cartList.remove(item);
	}
	
	public static void clearCart(){
		cartList.clear();
	}
	
	public static CartItem getItem(int index){
		return cartList.get(index);
	}
	
	/**
	 * Returns the first item whose product code and selected color code both equal the arguments,
	 * or null; each stored item needs a product and a selected color for the comparison.
	 */
	public static CartItem findCartItem( String productCode, String colorCode){
		for (CartItem item:cartList){
			if (productCode.equals(item.getProduct().getCode()) && colorCode.equals(item.getSelectedColor().getCode())){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Example: items of 8 and 3 pieces give 11.
	 */
	public static int getTotalItemCount(){
		int quant = 0;
		for (CartItem item : cartList){
			 quant = quant + item.retrieveOverallQuantity();
		}
		return quant;
	}
	
	
}
