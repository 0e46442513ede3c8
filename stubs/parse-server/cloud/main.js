// Stand-in for the app's own backend cloud code, written from the app's callers: the functions
// that the Java calls, each with the types that it sends. ChatPartner and ChatContent carry an
// autoIndex that counts 1, 2, ... per user and per partner.
const master = { useMasterKey: true };

function query(className, equalTo) {
  const q = new Parse.Query(className);
  for (const key of Object.keys(equalTo)) q.equalTo(key, equalTo[key]);
  return q;
}

async function latestIndex(className, equalTo) {
  const last = await query(className, equalTo).descending('autoIndex').first(master);
  return last ? last.get('autoIndex') : 0;
}

function newerThan(className, equalTo, lastIndex) {
  return query(className, equalTo).greaterThan('autoIndex', Number(lastIndex) || 0)
    .ascending('autoIndex').limit(1000).find(master);
}

async function chatPartner(userId, partnerId) {
  const found = await query('ChatPartner', { userId, partnerId }).first(master);
  if (found) return found;
  const partner = new Parse.Object('ChatPartner');
  partner.set({ userId, partnerId, autoIndex: await latestIndex('ChatPartner', { userId }) + 1 });
  return partner.save(null, master);
}

Parse.Cloud.define('update_user', async ({ params }) => {
  if (params.type === 'get_id') {
    const user = await query(Parse.User, { email: params.email }).first(master);
    if (!user) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No user with that e-mail.');
    return user.id;
  }
  const user = await new Parse.Query(Parse.User).get(params.userId, master);
  if (params.type === 'update_purchased') {
    user.set('isPurchased', params.isPurchased === true);
  } else if (params.type === 'update_settings') {
    user.set('displayName', params.displayName);
    if (params.userPhoto) user.set('photo', params.userPhoto);
  } else {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'Unknown type ' + params.type);
  }
  await user.save(null, master);
  return user.id;
});

Parse.Cloud.define('get_chat_partner', async ({ params }) => {
  const userId = params.userId;
  if (params.type === 'latest') return String(await latestIndex('ChatPartner', { userId }));
  if (params.type === 'all') return newerThan('ChatPartner', { userId }, params.lastIndex);
  return chatPartner(userId, params.partnerId);
});

Parse.Cloud.define('get_chat_contents', async ({ params }) => {
  const partnerId = params.partnerId;
  if (params.type === 'latest') return String(await latestIndex('ChatContent', { partnerId }));
  return newerThan('ChatContent', { partnerId }, params.lastIndex);
});

// partnerId is a ChatPartner objectId from the chat screen, or a profile id from the auto
// messages, whose ChatPartner is then found or made.
Parse.Cloud.define('upload_chat_contents', async ({ params }) => {
  let partner = await query('ChatPartner', { objectId: params.partnerId, userId: params.userId }).first(master);
  if (!partner) partner = await chatPartner(params.userId, params.partnerId);
  const content = new Parse.Object('ChatContent');
  content.set({
    partnerId: partner.id,
    owner: params.owner,
    contents: params.contents,
    autoIndex: await latestIndex('ChatContent', { partnerId: partner.id }) + 1,
  });
  await content.save(null, master);
  return content.id;
});
