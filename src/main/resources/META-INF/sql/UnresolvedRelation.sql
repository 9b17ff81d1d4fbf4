-- Relations whose target did not exist when an article was imported; resolved when the target arrives.
CREATE TABLE UnresolvedRelation (
  contentID INT,
  publicationID INT,
  relationURI VARCHAR,
  relationType VARCHAR
);
