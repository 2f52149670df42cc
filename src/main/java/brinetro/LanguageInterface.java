/*
 * Turns typed English into actions on the CAD scene held by an ADSWindow, and shows a Swing
 * terminal for entering it. The constructor fills two tables through initialize: synonyms that
 * rewrite input words to canonical ones, and command phrases keyed to handler names.
 * processLanguage splits the input into sentences and scores every phrase by word overlap with the
 * rewritten tokens. It then runs the best handler, which counts, lists or collision-tests scene
 * objects, or builds a primitive whose sizes and position come from getProbableDoubleForToken.
 * displayTerminal builds the window, and pressing Enter sends the last typed line to
 * processLanguage, to the OpenAI helpers, or through GPT and then processLanguage, as the
 * checkboxes select. The exit command dispatches to the frame that only displayTerminal creates,
 * so it needs that method to have run first.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Folder;
import brinetro.object.Light;
import brinetro.object.Mesh;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.ui.RoundedBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

public class LanguageInterface
{
	/**
	 * Supplies the scene for every query and receives the objects built by the add commands; the
	 * terminal's close listener also restores its bounds.
	 */
	private ADSWindow window=null;

	private Vector<String> inputQueue;
	/**
	 * Maps a synonym to the canonical word that the command phrases use. Only whole tokens are
	 * replaced, so "inserted" is not turned into "add".
	 */
	private HashMap<String,String> wordAlternates;
	/**
	 * Maps a command phrase to a handler name. Phrases are scored as sets of words, not as
	 * sequences, so "objects there how many" scores the same as "how many objects there". Vector
	 * keys hash and compare by content.
	 */
	private HashMap<Vector<String>,String> aLICommands;

	private JFrame terminalFrame;
	private Vector<String> lineAgent;

	/**
	 * Bounds put back on the main window when the terminal closes; while this is null, closing
	 * leaves the main window as it is.
	 */
	private Rectangle prevBounds=null;

	private JCheckBox adsCheck;
	private JCheckBox armaGptCheck;
	private JCheckBox openAIGptCheck;
	private JButton openAIKeyButton;

	/**
	 * A divisor, not a percentage: the terminal gets 1/3.2 of the usable screen width, about 31
	 * percent, and sits against the right edge.
	 */
	public static double SCREEN_WIDTH_PERCENTAGE=3.2;

	private Vector<ContextInput> context=new Vector<ContextInput>();
	
	private class ContextInput
	{
		String text;
		double value=100;
		double time=0;
		double order=1;
		
		public ContextInput()
		{
			
		}
	
	}
	
	/**
	 * Reply text for the help command.
	 */
	private static String intro="I am a CAD software application. I respond to a set of commands to add objects, change objects and list objects. These are a list of commands that I understand: "
								+"\n> how many objects are there. "
								+"\n> list all objects. "
								+"\n> list points for object [OBJECT_ID]. "
								+"\n> list edges for object [OBJECT_ID]. "								
								+"\n> ";

	/**
	 * The maps must exist before initialize fills them; after construction the tables stay fixed.
	 */
	public LanguageInterface(ADSWindow adsWindow)
	{
		window=adsWindow;
		inputQueue=new Vector<String>();

		wordAlternates=new HashMap<String,String>();
		aLICommands=new HashMap<Vector<String>,String>();

		lineAgent=new Vector<String>();	

		initialize();
	}

	public void setPrevBounds(Rectangle bounds)
	{
		prevBounds=bounds;
	}

	/**
	 * Calling this again only rewrites the same entries, since put replaces the value for an equal
	 * key. Phrase words should be canonical forms. "is" is a synonym key, yet it still matches the
	 * location phrase because processLanguage does not rewrite a token that already equals the
	 * phrase word.
	 */
	public void initialize()
	{
		wordAlternates.put("insert","add");
		wordAlternates.put("place","add");
		wordAlternates.put("create","add");
		wordAlternates.put("make","add");
		wordAlternates.put("one","a");
		wordAlternates.put("in","to");
		wordAlternates.put("on","to");
		wordAlternates.put("into","to");
		wordAlternates.put("numerous","many");
		wordAlternates.put("exist","there");
		wordAlternates.put("lines","curves");
		wordAlternates.put("the","all");
		wordAlternates.put("what","where");
		wordAlternates.put("locate","location");
		wordAlternates.put("is","are");
		
		aLICommands.put(new Vector<String>(Arrays.asList("how","many","objects","there")),"sceneObjectCount");
		aLICommands.put(new Vector<String>(Arrays.asList("list","all","objects")),"listObjects");
		aLICommands.put(new Vector<String>(Arrays.asList("how","many","cubes","there")),"sceneCubeCount");
		aLICommands.put(new Vector<String>(Arrays.asList("how","many","curves","there")),"sceneCurvesCount");
		aLICommands.put(new Vector<String>(Arrays.asList("how","many","meshes","there")),"sceneMeshesCount");
		aLICommands.put(new Vector<String>(Arrays.asList("list","points","for","object")),"listObjectPoints");
		aLICommands.put(new Vector<String>(Arrays.asList("list","edges","for","object")),"listObjectEdges");
		aLICommands.put(new Vector<String>(Arrays.asList("list","faces","for","object")),"listObjectFaces");
		aLICommands.put(new Vector<String>(Arrays.asList("get","object","center")),"getObjectCenter");
		aLICommands.put(new Vector<String>(Arrays.asList("do","any","objects","collide")),"objectsCollide");
		aLICommands.put(new Vector<String>(Arrays.asList("where","is","location","of")),"locateObject");
		aLICommands.put(new Vector<String>(Arrays.asList("help")),"helpCommand");
		aLICommands.put(new Vector<String>(Arrays.asList("add","a","cube","to","scene")),"addCube");
		aLICommands.put(new Vector<String>(Arrays.asList("add","a","sphere","to","scene")),"addSphere");
		aLICommands.put(new Vector<String>(Arrays.asList("add","a","cylinder","to","scene")),"addCylinder");
		aLICommands.put(new Vector<String>(Arrays.asList("add","a","mesh")),"addMesh");
		aLICommands.put(new Vector<String>(Arrays.asList("save")),"saveScene");
		aLICommands.put(new Vector<String>(Arrays.asList("are","any","object","selected")),"isObjectSelected");
		aLICommands.put(new Vector<String>(Arrays.asList("exit")),"exit");

	}
		
	/**
	 * Handles each sentence in turn and returns their replies joined with no separator, for
	 * example "There are 3 objects.There is 1 cube." Empty input returns the empty string. The add
	 * commands change the scene and redraw the window as a side effect.
	 */
	public String processLanguage(String input)
	{
		String response="";
		
		// A '.' between two digits belongs to a number ("2.5") and does not end a sentence.
		for(String sentence : input.split("[?!]|\\.(?!\\d)|(?<!\\d)\\."))
		{
			// Leading punctuation such as "?help" yields an empty first piece, which is skipped
			// here. A piece holding only spaces is not empty, so "help. " gives the help text
			// followed by the not-understood reply, because a blank sentence scores zero.
			if(sentence.isEmpty()){continue;}
		
	        // Only spaces and commas separate words. Line breaks are deleted from inside tokens
	        // rather than splitting them, so "cube\nwidth" becomes the single token "cubewidth".
	        StringTokenizer wordTokenizer = new StringTokenizer(sentence," ,");
	
	        Vector<String> tokens=new Vector<String>();
	
	        while(wordTokenizer.hasMoreTokens())
	        {
	            String token = wordTokenizer.nextToken();
	            token=token.replace("\n","");
	            token=token.replace("\r","");
	            token=token.toLowerCase();
				
	            tokens.addElement(token);
	        }
		
			// A score of zero never beats this starting value, so input that shares no word with
			// any phrase leaves the function null.
			int bestCommandScore=0;
			Vector<String> bestCommandWords=null;
			String bestCommandFunction=null;
	
			// Example: "How many cubes are there" gives the tokens how, many, cubes, are and
			// there. The cube-count phrase scores 4 and the object-count phrase scores 3, so cube
			// counting runs. On a tie the phrase met first is kept, and HashMap iteration order is
			// not specified.
			for(Map.Entry<Vector<String>,String> commandSet : aLICommands.entrySet())
			{
				Vector<String> commandWords=commandSet.getKey();
				String commandFunction=commandSet.getValue();
	
				int matchScore=0;
			
				// Every equal pair of phrase word and token adds one, so repeated input words
				// count again: "list list objects" scores 4 against the list-objects phrase.
				for(int i=0;i<commandWords.size();i++)
				{
					String currWord=commandWords.elementAt(i);
	
					for(int t=0;t<tokens.size();t++)
					{
	                    String token=tokens.elementAt(t);
	
	                    for(Map.Entry<String,String> altWordSet : wordAlternates.entrySet())
	                    {
							String altWord=altWordSet.getKey();
							String mainWord=altWordSet.getValue();
	
							// Rewriting is decided separately for each phrase word, so the same
							// token can be rewritten when compared with one phrase word and kept
							// when compared with another.
							if(token.equals(altWord)&&(!token.equals(currWord)))
							{
		                        token=mainWord;
							}
	                    }
	
						if(currWord.equals(token)){matchScore++;}
					}
				}
	
				if(matchScore>bestCommandScore)
				{
					bestCommandScore=matchScore;
					bestCommandWords=commandWords;
					bestCommandFunction=commandFunction;
				}
			}

			// Stays false when no handler produced a reply. This includes a matched command whose
			// handler sets nothing, such as an add command whose shape word is missing.
			boolean consumed=false;

			// Count, list and not-understood replies are appended. Add, selection,
			// exit and help replies overwrite the response, dropping text produced by earlier
			// sentences of the same input.
			if(bestCommandFunction!=null)
			{
				 if(bestCommandFunction.equals("sceneObjectCount"))
				 {
					Scene scene=window.getScene();
					int count=scene.getObjects().size();

					response+="There are "+count+" objects.";
					consumed=true;
				 }

				// An empty scene appends nothing but still counts as handled, so the reply can be
				// empty.
				if(bestCommandFunction.equals("listObjects"))
				{
					Scene scene=window.getScene();
					int count=scene.getObjects().size();

					Vector<ObjectInfo> objects=scene.getObjects();
					for(int i=0;i<objects.size();i++)
					{
						ObjectInfo info=objects.elementAt(i);
						String type="";

						// The first match decides the label; Curve comes before Mesh, which
						// curves also are. An object of none of these types is printed with an
						// empty type.
						if(info.getObject() instanceof Cube)
						{
							type="Cube";
						}

						else if(info.getObject() instanceof Cylinder)
						{
							type="Cylinder";
						}

						else if(info.getObject() instanceof Sphere)
						{
							type="Sphere";
						}

						else if(info.getObject() instanceof Curve)
						{
							type="Curve";
						}

						else if(info.getObject() instanceof Light)
						{
							type="Light";
						}

						else if(info.getObject() instanceof Mesh)
						{
							type="Mesh";
						}

						// Entries are separated by line breaks, with none before the first:
						// "Object 4 is a Cube\nObject 7 is a Sphere".
						if(i>0){response+="\n";}
						response+="Object "+info.getId()+" is a "+type;
					}

					consumed=true;
				}

				if(bestCommandFunction.equals("sceneCubeCount"))
				{
					Scene scene=window.getScene();
					Vector<ObjectInfo> objects=scene.getObjects();

					int count=0;

					for(int i=0;i<objects.size();i++)
					{
						ObjectInfo info=objects.elementAt(i);

						if(info.getObject()!=null)
						{
							if(info.getObject() instanceof Cube) {count++;}
						}
					}

					// Only a count of exactly one takes the singular; zero reads "There are 0
					// cubes."
					if(count==1)
					{
						response+="There is "+count+" cube.";
					}
					else
					{
						response+="There are "+count+" cubes.";
					}

					consumed=true;
				}

				if(bestCommandFunction.equals("sceneCurvesCount"))
				{
					Scene scene=window.getScene();
					Vector<ObjectInfo> objects=scene.getObjects();

					int count=0;

					for(int i=0;i<objects.size();i++)
					{
						ObjectInfo info=objects.elementAt(i);

						if(info.getObject()!=null)
						{
							if(info.getObject() instanceof Curve) {count++;}
						}
					}

					if(count==1)
					{
						response+="There is "+count+" curve.";
					}
					else
					{
						response+="There are "+count+" curves.";
					}

					consumed=true;
				}

				if(bestCommandFunction.equals("sceneMeshesCount"))
				{
					Scene scene=window.getScene();
					Vector<ObjectInfo> objects=scene.getObjects();

					int count=0;

					for(int i=0;i<objects.size();i++)
					{
						ObjectInfo info=objects.elementAt(i);

						if(info.getObject()!=null)
						{
							// Curves are left out, so each curve is counted only by the curve
							// count.
							if((info.getObject() instanceof Mesh)&&!(info.getObject() instanceof Curve)) {count++;}
						}
					}

					if(count==1)
					{
						response+="There is "+count+" mesh.";
					}
					else
					{
						response+="There are "+count+" meshes.";
					}

					consumed=true;
				}

				if(bestCommandFunction.equals("getObjectCenter"))
				{
					
				}

				// Tests each unordered pair once: n objects give n(n-1)/2 tests, so 3 objects give
				// 3.
				if(bestCommandFunction.equals("objectsCollide"))
				{
					int count=0;

					Scene scene=window.getScene();
					Vector<ObjectInfo> objects=scene.getObjects();

					for(int i=0;i<objects.size();i++)
					{
						ObjectInfo info=objects.elementAt(i);
						BoundingBox a=info.getTranslatedBounds();

						for(int j=i+1;j<objects.size();j++)
						{
							BoundingBox b=objects.elementAt(j).getTranslatedBounds();
							// Two axis-aligned boxes overlap when their ranges overlap on all
							// three axes. The comparisons are inclusive, so boxes spanning x 0 to
							// 1 and x 1 to 2 that only share a face count as one collision. A pair
							// with a Folder on either side is skipped.
							if(!(info.getObject() instanceof Folder)&&!(objects.elementAt(j).getObject() instanceof Folder)&&a.minx<=b.maxx&&b.minx<=a.maxx&&a.miny<=b.maxy&&b.miny<=a.maxy&&a.minz<=b.maxz&&b.minz<=a.maxz) {count++;}
						}
					}

					if(count==1)
					{
						response+="There is "+count+" collision.";
					}
					else
					{
						response+="There are "+count+" collisions.";
					}

					consumed=true;
				}

				if(bestCommandFunction.equals("locateObject"))
				{
					int objectId=getProbableIntegerForToken("object","locate",tokens,wordAlternates,-1);
					if(objectId>-1)
					{
						Scene scene=window.getScene();

					}
				}

				if(bestCommandFunction.equals("listObjectPoints"))
				{
					int objectId=getProbableIntegerForToken("object","points",tokens,wordAlternates,-1);
					if(objectId>-1)
					{
						Scene scene=window.getScene();
						ObjectInfo info=scene.getObjectById(objectId);

						
					}
				}

				if(bestCommandFunction.equals("listObjectEdges"))
				{
					int objectId=getProbableIntegerForToken("object","edges",tokens,wordAlternates,-1);

				}

				if(bestCommandFunction.equals("listObjectFaces"))
				{
					int objectId=getProbableIntegerForToken("object","faces",tokens,wordAlternates,-1);
				}

				// The literal token "cube" must appear. "add a cubes to scene" ties across the add
				// phrases, adds nothing, and gets the not-understood reply.
				if((bestCommandFunction.equals("addCube")))
				{
					if(tokens.contains("cube"))
					{
						double width=1;
						double height=1;
						double depth=1;

						double locX=0;
						double locY=0;
						double locZ=0;

						int cubeIndex=0;

						// Each value is the first number after its key word, with "cube" as the
						// anchor, and otherwise keeps the value set above. For "add a cube width 2
						// height 3 at x 5", width is 2, height is 3 and x is 5, while depth, y and
						// z stay 1, 0 and 0.
						width=getProbableDoubleForToken("width","cube",tokens,wordAlternates,width);
						height=getProbableDoubleForToken("height","cube",tokens,wordAlternates,height);
						depth=getProbableDoubleForToken("depth","cube",tokens,wordAlternates,depth);

						locX=getProbableDoubleForToken("x","cube",tokens,wordAlternates,locX);
						locY=getProbableDoubleForToken("y","cube",tokens,wordAlternates,locY);
						locZ=getProbableDoubleForToken("z","cube",tokens,wordAlternates,locZ);

						// For that example the cube gets width 2, height 3 and depth 1. Its
						// position comes only from the coordinate system origin, and no rotation
						// is set here.
						Cube addCube=new Cube(width,height,depth);
						CoordinateSystem cs=new CoordinateSystem();

						Vec3 origin=new Vec3(locX,locY,locZ);
						cs.setOrigin(origin);

                        ObjectInfo cubeInfo=new ObjectInfo(addCube,cs,"Cube");
                        UndoRecord undo=new UndoRecord(window,false);

                        window.addObject(cubeInfo,undo);
                        window.updateImage();
	
						response="A cube has been added.";
						consumed=true;
					}
				}

                if((bestCommandFunction.equals("addSphere")))
                {
                    if(tokens.contains("sphere"))
                    {
                        double width=1;
                        double height=1;
                        double depth=1;

                        double locX=0;
                        double locY=0;
                        double locZ=0;

                        int cubeIndex=0;

                        // These lookups also use "cube" as the anchor, so in "add a sphere width
                        // 3" no anchor is seen and the last "width" in the sentence is the one
                        // taken.
                        width=getProbableDoubleForToken("width","cube",tokens,wordAlternates,width);
                        height=getProbableDoubleForToken("height","cube",tokens,wordAlternates,height);
                        depth=getProbableDoubleForToken("depth","cube",tokens,wordAlternates,depth);

                        locX=getProbableDoubleForToken("x","cube",tokens,wordAlternates,locX);
                        locY=getProbableDoubleForToken("y","cube",tokens,wordAlternates,locY);
                        locZ=getProbableDoubleForToken("z","cube",tokens,wordAlternates,locZ);

                        // Each value is doubled before it is passed, so default input gives 2, 2,
                        // 2, and "width 3" makes the first argument 6.
                        Sphere addSphere=new Sphere(width*2,height*2,depth*2);
                        CoordinateSystem cs=new CoordinateSystem();

                        Vec3 origin=new Vec3(locX,locY,locZ);
                        cs.setOrigin(origin);

                        ObjectInfo sphereInfo=new ObjectInfo(addSphere,cs,"Sphere");
                        UndoRecord undo=new UndoRecord(window,false);

                        window.addObject(sphereInfo,undo);
                        window.updateImage();

                        response="A sphere has been added.";
                        consumed=true;
                    }
                }

                if((bestCommandFunction.equals("addCylinder")))
                {
                    if(tokens.contains("cylinder"))
                    {
                        double width=1;
                        double height=1;
                        double depth=1;

                        double locX=0;
                        double locY=0;
                        double locZ=0;

                        int cubeIndex=0;

                        width=getProbableDoubleForToken("width","cube",tokens,wordAlternates,width);
                        height=getProbableDoubleForToken("height","cube",tokens,wordAlternates,height);
                        depth=getProbableDoubleForToken("depth","cube",tokens,wordAlternates,depth);

                        locX=getProbableDoubleForToken("x","cube",tokens,wordAlternates,locX);
                        locY=getProbableDoubleForToken("y","cube",tokens,wordAlternates,locY);
                        locZ=getProbableDoubleForToken("z","cube",tokens,wordAlternates,locZ);

                        // Height is passed first and width fills the second and third arguments;
                        // with default input every argument is 1.
                        Cylinder addCylinder=new Cylinder(height,width,width,1);
                        CoordinateSystem cs=new CoordinateSystem();

                        Vec3 origin=new Vec3(locX,locY,locZ);
                        cs.setOrigin(origin);

                        ObjectInfo cylInfo=new ObjectInfo(addCylinder,cs,"Cylinder");
                        UndoRecord undo=new UndoRecord(window,false);

                        window.addObject(cylInfo,undo);
                        window.updateImage();

                        response="A cylinder has been added.";
                        consumed=true;
                    }
                }

				if(bestCommandFunction.equals("addMesh"))
				{
                    if(tokens.contains("mesh"))
                    {

					}
				}

				if(bestCommandFunction.equals("isObjectSelected"))
				{
					response="Sorry.";
					consumed=true;
				}

				if(bestCommandFunction.equals("exit"))
				{
					// The closing event runs the listener added in displayTerminal, which restores
					// the main window bounds, along with the frame's own close handling.
					// terminalFrame is assigned only in displayTerminal.
					System.out.println("Exit");
					terminalFrame.dispatchEvent( new WindowEvent(terminalFrame, WindowEvent.WINDOW_CLOSING));
					response="Exiting Language Terminal.";
					consumed=true;
				}

				if(bestCommandFunction.equals("helpCommand"))
				{
					response=intro;
					consumed=true;
				}
			}
	
			if(!consumed)
			{
				response+="Sorry, I didn't understand your request.";
			}
		}
		
		return response;
	}
	
	/**
	 * Finds a number tied to a key word such as "width". It picks one occurrence of target and
	 * returns the first token from there onward that parses as a double, or defaultValue if there
	 * is none. Tokens are first rewritten through wordAlternates, with no exception for the target
	 * or anchor themselves.
	 */
	public double getProbableDoubleForToken(String target,String anchor,Vector<String> tokens,HashMap<String,String> wordAlternates,double defaultValue)
	{
		double value=defaultValue;

		int targetIndex=-1;
		int anchorIndex=-1;

		for(int i=0;i<tokens.size();i++)
		{
			String currToken=tokens.elementAt(i);

			for(Map.Entry<String,String> altWordSet : wordAlternates.entrySet())
			{
				String altWord=altWordSet.getKey();
				String mainWord=altWordSet.getValue();
	
				if(currToken.equals(altWord))
				{
					currToken=mainWord;
				}
			}

			// Keeps the latest anchor seen so far, so a later anchor changes which target is
			// chosen after it.
			if(currToken.equals(anchor))
			{
				anchorIndex=i;
			}

			if(currToken.equals(target))
			{
				// Until an anchor has been seen, each new target replaces the previous one, so the
				// last target before the anchor is kept.
				if((anchorIndex<=-1)||(targetIndex<=-1)||(i<=targetIndex))
				{
					targetIndex=i;
				}

				// Once a target lies after the latest anchor, it stays fixed. For "width 1 cube
				// width 2" the second width follows the anchor and gives 2. A further width later
				// would not replace it unless another anchor came first.
				if((anchorIndex>-1)&&(targetIndex>-1)&&(anchorIndex>targetIndex))
				{
					targetIndex=i;
				}
			}
		}

		if(targetIndex>-1)
		{
			// The scan does not stop at the next key word, so in "cube width height 4" both width
			// and height read 4. The target token itself is tested first.
			for(int i=targetIndex;i<tokens.size();i++)
			{
				String currToken=tokens.elementAt(i);

				if(isValidDouble(currToken))
				{
					value=Double.parseDouble(currToken);
					// Moving i past the end ends the loop after the first match.
					i=tokens.size();
				}
			}
		}

		return value;
	}	

	/**
	 * Accepts whatever Double.parseDouble accepts, such as "1e3" for 1000 or "2d". Because tokens
	 * are lowercased, "nan" and "infinity" fail, since parseDouble needs "NaN" and "Infinity".
	 */
	public static boolean isValidDouble(String str)
	{
		if ((str == null) || str.isEmpty()) 
		{
			return false;
		}
	
        try
		{
            Double.parseDouble(str);
            return true;
        }
        catch(NumberFormatException e)
		{
            return false;
        }
    }		

	/**
	 * Uses the same target and anchor search as getProbableDoubleForToken, but returns the first
	 * token that parses as an int. locateObject and listObjectPoints act only on results above -1.
	 */
	public int getProbableIntegerForToken(String target,String anchor,Vector<String> tokens,HashMap<String,String> wordAlternates,int defaultValue)
	{
		int value=defaultValue;

		int targetIndex=-1;
		int anchorIndex=-1;

		for(int i=0;i<tokens.size();i++)
		{
			String currToken=tokens.elementAt(i);

			for(Map.Entry<String,String> altWordSet : wordAlternates.entrySet())
			{
				String altWord=altWordSet.getKey();
				String mainWord=altWordSet.getValue();

				if(currToken.equals(altWord))
				{
					currToken=mainWord;
				}
			}

			if(currToken.equals(anchor))
			{
				anchorIndex=i;
			}

			if(currToken.equals(target))
			{
				if((anchorIndex<=-1)||(targetIndex<=-1)||(i<=targetIndex))
				{
					targetIndex=i;
				}

				if((anchorIndex>-1)&&(targetIndex>-1)&&(anchorIndex>targetIndex))
				{
					targetIndex=i;
				}
			}
		}

		if(targetIndex>-1)
		{
			for(int i=targetIndex;i<tokens.size();i++)
			{
				String currToken=tokens.elementAt(i);

				// Decimals and out-of-range numbers do not parse, so "object 2.5 7" skips 2.5 and
				// yields 7. Signed values such as "-3" or "+3" are accepted.
				if(isValidInteger(currToken))
				{
					value=Integer.parseInt(currToken);
					i=tokens.size();
				}
			}
		}

		return value;
	}

	public static boolean isValidInteger(String text)
	{
		if (text == null || text.isEmpty())
		{
			return false;
		}

		try
		{
			Integer.parseInt(text);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Builds a new frame on each call and stores it in terminalFrame, which the exit command
	 * closes. The checkbox fields read by the Enter handler are assigned further down. Key events
	 * can only arrive after the frame is shown at the end, so those fields are set by then.
	 */
	public void displayTerminal()
	{
		terminalFrame=new JFrame();
		terminalFrame.setTitle("Language Terminal");	

		Dimension dim=Toolkit.getDefaultToolkit().getScreenSize();

		ImageIcon iconImage=new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
		terminalFrame.setIconImage(iconImage.getImage());

		// Closing the terminal puts the main window back to prevBounds when both are set.
		terminalFrame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if((prevBounds!=null)&&(window!=null))
				{
					window.setBounds(prevBounds);
				}
			}
		});
		
		final JTextArea textArea=new JTextArea("");
		textArea.setFont(new Font("SansSerif", Font.PLAIN, 16));
		textArea.setLineWrap(true);
		textArea.setMargin(new Insets(4,4,4,4));

		final LineNumberingTextArea lineNumberingTextArea=new LineNumberingTextArea(textArea);
		lineNumberingTextArea.setFont(new Font("SansSerif", Font.PLAIN, 16));
		lineNumberingTextArea.setMargin(new Insets(4,6,4,6));
		lineNumberingTextArea.setForeground(new Color(200,200,200));
		lineNumberingTextArea.setBackground(new Color(255,255,255));

		JScrollPane textScrollPane=new JScrollPane(textArea,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		textScrollPane.setRowHeaderView(lineNumberingTextArea);

		textArea.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent documentEvent)
			{

			}

			public void removeUpdate(DocumentEvent documentEvent)
			{

			}

			public void changedUpdate(DocumentEvent documentEvent)
			{

			}
		});

		textArea.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Key listeners run before the text area's Enter binding
				// inserts the newline, so the reply is appended first and the newline then lands
				// after it at the caret.
				if(e.getKeyCode()==KeyEvent.VK_ENTER)
				{
					String textContent=textArea.getText();

					// A text of one character or fewer is ignored.
					if(textContent.length()>1)
					{
						int inputStartIndex=0;

						// Walks back to the last line break (character 10); if there is none, the
						// whole text is the input. For "help\nADS: ...\nhow many cubes", the input
						// is "how many cubes".
						for(int i=textContent.length()-1;i>=0;i--)
						{
							int currChar=textContent.charAt(i);

							if(currChar==10)
							{
								inputStartIndex=i;
								i=-1;
							}
						}

						// The substring starts at the break itself, and the replace then removes
						// it.
						String inputString=textContent.substring(inputStartIndex,textContent.length());
						inputString=inputString.replace("\n","");

						// Local interpretation of the typed line runs only while the GPT box is
						// off. With both boxes on, the GPT branch below interprets GPT's reply
						// instead.
						if(adsCheck.isSelected()&&(!openAIGptCheck.isSelected()))
						{
							String result=processLanguage(inputString);

							textArea.append("\nADS: "+result);
							textArea.setCaretPosition(textArea.getText().length());
						}

						if(openAIGptCheck.isSelected())
						{
							String gptResult=OpenAI.chatGPT(inputString);

							textArea.append("\nGPT: "+gptResult);
							textArea.setCaretPosition(textArea.getText().length());

							// GPT's reply is passed to processLanguage, so commands written in it
							// act on the scene.
							if(adsCheck.isSelected())
							{
								String adsResult=processLanguage(gptResult);

								textArea.append("\nADS: "+adsResult);
								textArea.setCaretPosition(textArea.getText().length());
							}
						}

						// displayTerminal does not create this checkbox, so the null check skips
						// this branch while the field is unset.
						if((armaGptCheck!=null)&&(armaGptCheck.isSelected()))
						{
							String result=OpenAI.proxyChatGPT(inputString);

							textArea.append("\n"+result);
							textArea.setCaretPosition(textArea.getText().length());
						}
					}
				}
			}
		});

		JTabbedPane tabbedPane=new JTabbedPane();
		tabbedPane.addTab("Text",iconImage,textScrollPane,"Text Input");
		terminalFrame.add(tabbedPane,BorderLayout.CENTER);	

		JPanel footerPanel=new JPanel();
		footerPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		footerPanel.setLayout(new FlowLayout());
		footerPanel.setSize(dim.width,39);
		footerPanel.setPreferredSize(new Dimension(dim.width,39));
		footerPanel.setBackground(new Color(220,220,220));

		// Starts checked, so local interpretation alone is the default mode.
		adsCheck=new JCheckBox("ADS",true);
		adsCheck.addItemListener(new ItemListener() 
		{    
			public void itemStateChanged(ItemEvent e)
			{
			}    
		});  
		footerPanel.add(adsCheck);

		openAIGptCheck=new JCheckBox("OpenAI GPT");
		openAIGptCheck.addItemListener(new ItemListener() 
		{    
			public void itemStateChanged(ItemEvent e)
			{
			}    
		});  
		footerPanel.add(openAIGptCheck);

		openAIKeyButton=new JButton("OpenAI API KEY");
		openAIKeyButton.setOpaque(true);
		openAIKeyButton.setBackground(new Color(0.97f,0.97f,0.97f));
		openAIKeyButton.setFocusPainted(false);
		openAIKeyButton.setRolloverEnabled(false);
		openAIKeyButton.setContentAreaFilled(false);					
		
		Font font=openAIKeyButton.getFont();
		font=new Font(font.getName(),font.getStyle(),12);
		openAIKeyButton.setFont(font);

		openAIKeyButton.setBorder(new RoundedBorder(4,new Color(0.44f,0.44f,0.44f)));
		openAIKeyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OpenAI.promptForAPIKEY();
			}
		});
		footerPanel.add(openAIKeyButton);	

		terminalFrame.add(footerPanel,BorderLayout.SOUTH);

		// Refreshes the line numbers on every edit, including the replies appended by the Enter
		// handler.
		textArea.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent documentEvent)
			{
				lineNumberingTextArea.updateLineNumbers();
			}

			public void removeUpdate(DocumentEvent documentEvent)
			{
				lineNumberingTextArea.updateLineNumbers();
			}

			public void changedUpdate(DocumentEvent documentEvent)
			{
				lineNumberingTextArea.updateLineNumbers();
			}
		});

		// The usable screen area, which leaves out space taken by items such as a taskbar.
		Rectangle screenBounds=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension windowDim=new Dimension(screenBounds.width,screenBounds.height);			
		// Places the frame at full size at the screen origin; the next two calls then shift and
		// resize it.
		terminalFrame.setBounds(new Rectangle(screenBounds.width-windowDim.width,screenBounds.height-windowDim.height,windowDim.width,windowDim.height));
		// On a screen 1920 pixels wide, the terminal is 1920/3.2 = 600 pixels wide at x 1320,
		// against the right edge; pack then applies the preferred size.
		terminalFrame.setLocation((int)(windowDim.width-(windowDim.width/SCREEN_WIDTH_PERCENTAGE)),0);
		terminalFrame.setPreferredSize(new Dimension((int)(windowDim.width/SCREEN_WIDTH_PERCENTAGE),windowDim.height));
		terminalFrame.pack();
		terminalFrame.setVisible(true);
	}

	/**
	 * A read-only row header listing 1 to n for the n line elements of the watched text area. It
	 * counts document lines, not wrapped rows.
	 */
	public class LineNumberingTextArea extends JTextArea
	{
		private JTextArea textArea;

		public LineNumberingTextArea(JTextArea textArea)
		{
			this.textArea=textArea;
			setBackground(Color.LIGHT_GRAY);
			setEditable(false);
		}

		public void updateLineNumbers()
		{
			String lineNumbersText=getLineNumbersText();
			setText(lineNumbersText);
		}

		private String getLineNumbersText()
		{
			// This is the document length, which always falls in the last line element.
			int caretPosition=textArea.getDocument().getLength();
			Element root=textArea.getDocument().getDefaultRootElement();

			StringBuilder lineNumbersTextBuilder=new StringBuilder();
			lineNumbersTextBuilder.append("1").append(System.lineSeparator());

			for(int elementIndex=2;elementIndex<root.getElementIndex(caretPosition)+2;elementIndex++)
			{
				lineNumbersTextBuilder.append(elementIndex).append(System.lineSeparator());
			}

			return lineNumbersTextBuilder.toString();
		}
	}

}
